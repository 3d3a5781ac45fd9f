package com.weather.live.today.channel.models.address;

import java.util.ArrayList;

/**
 * One reverse Geocoding result: "formatted_address" and its "address_components".
 */
public class AddressLocation {
    private String formatted_address;
    /**
     * Null when the reply leaves the key out.
     */
    public ArrayList<Components> address_components;

    public String getFormatted_address() {
        return formatted_address;
    }
}
