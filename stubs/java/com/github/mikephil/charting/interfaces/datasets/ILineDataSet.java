package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * Stand-in for MPAndroidChart's ILineDataSet (MPAndroidChart is not served under any name that fits
 * its 3.0 API): what the stand-in LineChart and LineData read from a line's data set.
 */
public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** Recomputes the x/y extremes after the entries changed. */
    void calcMinMax();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    /** Line width in dp. */
    float getLineWidth();

    boolean isDrawCirclesEnabled();

    boolean isDrawValuesEnabled();

    IValueFormatter getValueFormatter();

    /** Value text size in dp. */
    float getValueTextSize();

    int getValueTextColor();
}
