/*
 * Adds the current and apparent temperatures to the fields DataPoint shares; Gson fills all of
 * them from JSON.
 */
package com.weather.live.today.channel.models.weather;

/**
 * The "currently" block of a forecast.
 */
public class Currently extends DataPoint {
    private double temperature;
    private double apparentTemperature;

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }
}
