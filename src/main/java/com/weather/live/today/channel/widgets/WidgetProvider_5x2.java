/*
 * Provides the two-row sun-and-wind widget by reusing SunWindWidget's update unchanged. It only
 * supplies its own class, a layout chosen from four 5x2 variants and a row count of 2.
 */
package com.weather.live.today.channel.widgets;

import android.content.Context;

import com.weather.live.today.channel.R;

/**
 * 2Widget_5x2_that provide current conditions
 */
public class WidgetProvider_5x2 extends SunWindWidget {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x2.class;
    }

    /**
     * The first true size check picks the layout; if none holds, the plain 5x2 layout is returned.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isHeightForForecastList(context)) {
            return R.layout.view_widget_5x2_note8;
        } else if (isFullWidgetShown(context)) {
            return R.layout.view_widget_5x2_s8;
        } else if (isHeightSufficientForRows(context)) {
            return R.layout.view_widget_5x2_hl;
        }

        return R.layout.view_widget_5x2;
    }

    @Override
    public int getRowCount() {
        return 2;
    }
}
