package com.weather.live.today.channel.models.location;

import java.io.Serializable;

/**
 * A point as Geocoding writes it: {"lat":..,"lng":..}. Not android.location.Location.
 */
public class Location implements Serializable {
    /**
     * Degrees: lat is in -90..90 and lng in -180..180.
     */
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
