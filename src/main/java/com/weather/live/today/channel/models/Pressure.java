package com.weather.live.today.channel.models;

import android.content.Context;

import com.weather.live.today.channel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pressure units. The names are stored under PRESSURE_UNIT. The declaration order is the order of
 * the choice dialog, and getList returns the labels in the same order.
 */
public enum Pressure {
    /**
     * The names are stored as text, so renaming a value breaks saved choices.
     */
    mmHg,
    inHg,
    hPa,
    mbar;

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        // Keep this in declaration order: label i belongs to values()[i]. Adding a unit means
        // adding a label here at the same index.
        list.add(context.getString(R.string.unit_mmHg));
        list.add(context.getString(R.string.unit_inHg));
        list.add(context.getString(R.string.unit_hPa));
        list.add(context.getString(R.string.unit_mbar));
        return list;
    }
}
