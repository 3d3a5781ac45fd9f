package com.weather.live.today.channel.models;

import android.content.Context;

import com.weather.live.today.channel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wind speed units. The names are stored under WIND_SPEED_UNIT. The declaration order is the
 * order of the choice dialogs, and getList returns the labels in the same order.
 */
public enum WindSpeed {
    /**
     * The names are stored as text, so renaming a value breaks saved choices.
     */
    Mph,
    Kmh,
    Ms,
    Knot,
    Fts;

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        // Each label matches the value at the same index: distance_mi for Mph, distance_km for
        // Kmh, and so on. Reordering either list mislabels the dialog.
        list.add(context.getString(R.string.distance_mi));
        list.add(context.getString(R.string.distance_km));
        list.add(context.getString(R.string.distance_ms));
        list.add(context.getString(R.string.distance_knot));
        list.add(context.getString(R.string.distance_fts));
        return list;
    }
}
