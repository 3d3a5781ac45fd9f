package com.elnezo.cuebiqsdk.model.wrapper;

/**
 * The "cs" object of a coverage answer: {"d": minutes, "country": "GB", "isGDPRCountry": true,
 * "isCountryOpen": true}.
 */
public class CoverageSettings {

    private Number delayInMinutes;
    private String country;
    private boolean isGDPRCountry;
    private boolean isCountryOpen;

    /**
     * ServerResponseV2 passes an int here. Example: "d": 60 is 60 minutes, 3,600,000 ms through
     * Utils.fromMinutesToMills.
     */
    public CoverageSettings(Number delayInMinutes, String country, boolean isGDPRCountry, boolean isCountryOpen) {
        this.delayInMinutes = delayInMinutes;
        this.country = country;
        this.isGDPRCountry = isGDPRCountry;
        this.isCountryOpen = isCountryOpen;
    }

    /**
     * Minutes to wait before the next coverage call when the country is not open.
     */
    public Number getDelayInMinutes() {
        return delayInMinutes;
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
}
