package com.weather.live.today.channel.models.location;

import java.io.Serializable;

/**
 * A saved or found place. Gson reads it from a Google Geocoding "results" item and stores it in the
 * preferences, so the field names are the JSON keys. It travels in Bundles and Intents, hence
 * Serializable. The ad page of the home pager is an Address with isAdView set.
 */
public class Address implements Serializable {
    private String formatted_address;
    private Geometry geometry;
    /**
     * Not a Geocoding key; the app sets it.
     */
    public boolean isCurrentAddress;
    /**
     * An ad page has only a text and no geometry, so check this before reading coordinates.
     */
    private boolean isAdView;

    /**
     * Leaves every field unset, so geometry stays null until it is set.
     */
    public Address() {
    }

    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return isAdView;
    }
}
