package com.weather.live.today.channel.utils;

import android.content.Context;

/**
 * Shared accessor for the network check.
 */
public class ConnectivityHelper {

    private static ConnectivityHelper instance;

    /**
     * Created lazily. The method is synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized ConnectivityHelper getInstance() {
        if (instance == null) {
            instance = new ConnectivityHelper();
        }
        return instance;
    }

    public boolean isConnected(Context context) {
        return WeatherUtils.isNetworkAvailable(context);
    }
}
