package com.weather.live.today.channel.models;

import android.content.Context;

import com.weather.live.today.channel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Precipitation units. The names are stored under PRECIPITATION_UNIT. The declaration order is the
 * order of the choice dialog, and getList returns the labels in the same order.
 */
public enum Precipitation {
    /**
     * The names are stored as text, so renaming a value breaks saved choices.
     */
    mm,
    in;

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        // Keep this in declaration order: label i belongs to values()[i].
        list.add(context.getString(R.string.unit_mm));
        list.add(context.getString(R.string.unit_in));
        return list;
    }
}
