package com.weather.live.today.channel.custom;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Value formatter of the hourly temperature chart. The chart values are whole degrees already
 * converted to the chosen unit, so a point of 21 is labelled "21°".
 */
public class ChartMarkerView implements IValueFormatter {

    /**
     * The context is not used.
     */
    public ChartMarkerView(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // Rounds half up: 21.5 shows as "22°" and -0.4 as "0°".
        return Math.round(value) + "\u00B0";
    }
}
