package com.weather.live.today.channel.models.weather;

/**
 * One "hourly.data" item of a forecast: the fields of the "currently" block, plus ozone.
 */
public class DataHour extends Currently {
    /**
     * Not part of DataPoint, so it is declared here and in DataDay alike.
     */
    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
