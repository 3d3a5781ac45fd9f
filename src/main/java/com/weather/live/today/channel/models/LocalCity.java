package com.weather.live.today.channel.models;

/**
 * A city of the user's own country offered by the offline search, stored with Gson under
 * LOCAL_CITIES_DATA.
 */
public class LocalCity {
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
