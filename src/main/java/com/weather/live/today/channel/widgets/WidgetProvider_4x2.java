/*
 * Provides the two-row widget with daily details by reusing DailyDetailWidget's update unchanged.
 * It only supplies its own class, a layout chosen from four 4x2 variants and a row count of 2.
 */
package com.weather.live.today.channel.widgets;

import android.content.Context;

import com.weather.live.today.channel.R;

/**
 * 2Widget_4x2_that provide current conditions
 */
public class WidgetProvider_4x2 extends DailyDetailWidget {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x2.class;
    }

    /**
     * The first true size check picks the layout; if none holds, the plain 4x2 layout is returned.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isHeightForForecastList(context)) {
            return R.layout.view_widget_4x2_note8;
        } else if (isFullWidgetShown(context)) {
            return R.layout.view_widget_4x2_s8;
        } else if (isHeightSufficientForRows(context)) {
            return R.layout.view_widget_4x2_hl;
        }

        return R.layout.view_widget_4x2;
    }

    @Override
    public int getRowCount() {
        return 2;
    }
}
