package com.weather.live.today.channel.models;

/**
 * A resolved address cached under its coordinates (as formatted text), stored with Gson.
 */
public class GeoPlace {
    /**
     * Kept as text, the same form as the cache key.
     */
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
}
