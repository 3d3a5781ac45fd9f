/*
 * Maps a weather condition string to a widget background drawable by exact, case-sensitive match.
 * Null and unmatched strings get the default background.
 */
package com.weather.live.today.channel.utils;

import com.weather.live.today.channel.R;

public class WidgetBackground {
    public static int getWidgetBackground(String weather) {
        if (weather == null)
            return R.drawable.default_bg_widget;
        // Strings are matched exactly as given, so "Clear-Day" or "clear day" return
        // default_bg_widget.
        switch (weather) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            case "partly-cloudy-day":
                return R.drawable.partly_cloudy_day_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            // "night" is a separate key from "clear-night", and each has its own drawable.
            case "night":
                return R.drawable.night_widget_bg;
            default:
                return R.drawable.default_bg_widget;
        }
    }
}
