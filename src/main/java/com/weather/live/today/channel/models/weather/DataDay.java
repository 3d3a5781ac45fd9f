/*
 * Adds one day's low and high, its highest apparent temperature, sunrise and sunset times, moon
 * phase and ozone to the fields DataPoint shares; Gson fills each private field from the JSON key
 * of the same name.
 */
package com.weather.live.today.channel.models.weather;

/**
 * One "daily.data" item of a forecast. Times are Unix seconds; moonPhase is kept as text.
 */
public class DataDay extends DataPoint {
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    /**
     * These are seconds, so multiply by 1000 before building a millisecond java.util.Date from
     * them.
     */
    private long sunriseTime;
    private long sunsetTime;
    private String moonPhase;
    private double ozone;

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public double getOzone() {
        return ozone;
    }
}
