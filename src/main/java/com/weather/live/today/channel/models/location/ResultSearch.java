package com.weather.live.today.channel.models.location;

import java.util.List;

/**
 * A forward Geocoding reply ({"results":[...],"status":..}); only the results are read.
 */
public class ResultSearch {
    /**
     * Null when the reply has no "results" key, and an empty list when nothing matched.
     */
    private List<Address> results;

    public List<Address> getResults() {
        return results;
    }
}
