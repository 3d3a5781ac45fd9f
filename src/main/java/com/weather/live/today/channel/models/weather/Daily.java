package com.weather.live.today.channel.models.weather;

import java.util.ArrayList;

/**
 * The "daily" block of a forecast; only its "data" list is read.
 */
public class Daily {
    /**
     * Null when the reply has no "daily" block.
     */
    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
