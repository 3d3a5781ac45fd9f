package com.weather.live.today.channel.models.weather;

import java.util.ArrayList;

/**
 * The "hourly" block of a forecast; only its "data" list is read.
 */
public class Hourly {
    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
