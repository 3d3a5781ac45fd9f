package com.weather.live.today.channel.models.search;

/**
 * One saved search result, stored with Gson under ADDRESS_SEARCHED.
 */
public class SearchAddressEntity {
    /**
     * Gson uses the field names as the stored keys, so renaming a field drops its value from saved
     * data.
     */
    public String address_name;
    public String country_name;
    public double latitude;
    public double longitude;
}
