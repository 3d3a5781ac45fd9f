package com.weather.live.today.channel.models.location;

import java.io.Serializable;

/**
 * The "geometry" object of a Geocoding result: {"location":{"lat":..,"lng":..}}.
 */
public class Geometry implements Serializable {
    private Location location;

    /**
     * location may be null; readers check it, as GetDataNewsService does.
     */
    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
