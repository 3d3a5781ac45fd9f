/*
 * Plain holder for one forecast row: icon and summary text, time in milliseconds, and low and high
 * temperatures.
 */
package com.weather.live.today.channel.widgets.items;

public class ForecastItem {
    public String summary;
    public String icon;
    public long time;
    public double temperatureMin;
    public double temperatureMax;

    public ForecastItem() {
        this.time = 0;
        this.icon = "";
        this.summary = "";
    }
}
