package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart 3.0's IValueFormatter (MPAndroidChart is not served under any name that
 * fits its 3.0 API). HomeWeatherFragment passes one to LineDataSet.setValueFormatter; the stand-in
 * LineChart asks it for the text drawn above each point when the data set draws its values.
 */
public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
