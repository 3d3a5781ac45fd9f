package com.weather.live.today.channel.models;

/**
 * The IP-lookup (ipfind) reply, parsed with Gson: city, country, country_code, latitude, longitude.
 */
public class LocationNetwork {
    private String city;
    private String country;
    /**
     * Public, unlike the other fields, so it is read directly.
     */
    public String country_code;
    /**
     * Stays 0 when the reply has no coordinates, because Gson leaves the default.
     */
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
