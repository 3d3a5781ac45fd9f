/*
 * Holds the forecast fields shared by the current block and every hourly and daily item; Gson
 * fills the private fields by their names, so renaming any field stops its JSON key from being
 * read. Serializable lets instances of each subclass go through Java serialization.
 */
package com.weather.live.today.channel.models.weather;

import java.io.Serializable;

/**
 * The fields that the "currently" block and the hourly and daily items of a forecast share. Times are
 * Unix seconds; precipProbability is kept as text (0..1).
 */
public abstract class DataPoint implements Serializable {
    private long time;
    private String summary;
    private String icon;
    private double precipIntensity;
    /**
     * Gson stores a JSON number here as text, so a probability of 0.3 reads back as "0.3" and must
     * be parsed before any arithmetic.
     */
    private String precipProbability;
    /**
     * Stays null when the JSON has no such key, because Gson leaves absent fields unset.
     */
    private String precipType;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }
}
