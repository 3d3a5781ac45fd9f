/*
 * Provides the one-row temperature-range widget by reusing TemperatureRangeWidget's update
 * unchanged. It only supplies its own class, a layout chosen from four 5x1 variants and a row
 * count of 1.
 */
package com.weather.live.today.channel.widgets;

import android.content.Context;

import com.weather.live.today.channel.R;

public class WidgetProvider_5x1 extends TemperatureRangeWidget {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x1.class;
    }

    /**
     * The first true size check decides the layout; the plain 5x1 layout is the fallback.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isHeightForForecastList(context)) {
            return R.layout.view_widget_5x1_note8;
        } else if (isFullWidgetShown(context)) {
            return R.layout.view_widget_5x1_s8;
        } else if (isHeightSufficientForRows(context)) {
            return R.layout.view_widget_5x1_hl;
        }

        return R.layout.view_widget_5x1;
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
