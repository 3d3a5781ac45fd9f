/*
 * Holds the outcome of a coverage call: either the HTTP code alone, or the code together with the
 * settings parsed from the answer.
 */
package com.elnezo.cuebiqsdk.api;

/**
 * Result of the coverage call. Only a 2xx answer carrying coverage settings is successful.
 */
public class CoverageResponse {

    private int code;
    private boolean hasSettings;
    private int delayInMinutes;
    private boolean isGDPRCountry;
    private String country;
    private boolean isCountryOpen;

    public CoverageResponse(int code) {
        this.code = code;
    }

    public CoverageResponse(int code, int delayInMinutes, boolean isGDPRCountry, String country, boolean isCountryOpen) {
        this.code = code;
        // Only this constructor sets hasSettings, so an answer built from a code alone is never
        // successful.
        this.hasSettings = true;
        this.delayInMinutes = delayInMinutes;
        this.isGDPRCountry = isGDPRCountry;
        this.country = country;
        this.isCountryOpen = isCountryOpen;
    }

    public boolean isSuccessful() {
        // For example, 204 with settings is successful, while 200 without settings and 304 with
        // settings are not.
        return hasSettings && code >= 200 && code < 300;
    }

    public String getCountry() {
        return country;
    }

    public boolean isGDPRCountry() {
        return isGDPRCountry;
    }

    public boolean isCountryOpen() {
        return isCountryOpen;
    }

    public int getDelayInMinutes() {
        return delayInMinutes;
    }
}
