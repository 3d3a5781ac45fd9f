package com.weather.live.today.channel.models.address;

import java.util.List;

/**
 * A reverse Geocoding reply ({"results":[...]}), parsed with Gson.
 */
public class CurrentLocation {
    /**
     * Null when the reply has no "results" key.
     */
    private List<AddressLocation> results;

    public List<AddressLocation> getResults() {
        return results;
    }
}
