/*
 * Provides the one-row current-conditions widget by reusing CurrentConditionsWidget's update
 * unchanged. It only supplies its own class, a layout chosen from four 4x1 variants and a row
 * count of 1.
 */
package com.weather.live.today.channel.widgets;

import android.content.Context;

import com.weather.live.today.channel.R;

public class WidgetProvider_4x1 extends CurrentConditionsWidget {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x1.class;
    }

    /**
     * Checks run in order and the first true one wins; if none holds, the plain 4x1 layout is
     * used.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isHeightForForecastList(context)) {
            return R.layout.view_widget_4x1_note8;
        } else if (isFullWidgetShown(context)) {
            return R.layout.view_widget_4x1_s8;
        } else if (isHeightSufficientForRows(context)) {
            return R.layout.view_widget_4x1_hl;
        }

        return R.layout.view_widget_4x1;
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
