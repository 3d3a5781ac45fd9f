package com.weather.live.today.channel.models;

/**
 * A well-known city offered by the offline search, stored with Gson under FAMOUS_CITIES_DATA.
 */
public class FamousCity {
    /**
     * Gson uses the field names as the stored keys, so renaming a field drops its value from saved
     * data.
     */
    public String address_name;
    public String search_name;
    public String city_name;
    public String country_name;
    public double latitude;
    public double longitude;
}
