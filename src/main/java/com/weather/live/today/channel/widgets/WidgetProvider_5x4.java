/*
 * Provides the four-row sun-and-wind widget with list adapters. updateWidget lets SunWindWidget
 * fill and push the views, then binds remote adapters to them and refreshes the list data for this
 * widget id. It then pushes the views again. Its layout comes from the usual ordered size checks.
 */
package com.weather.live.today.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;

public class WidgetProvider_5x4 extends SunWindWidget {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x4.class;
    }

    /**
     * The first true size check picks the layout; otherwise the plain 5x4 layout is used.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isHeightForForecastList(context)) {
            return R.layout.view_widget_5x4_note8;
        } else if (isFullWidgetShown(context)) {
            return R.layout.view_widget_5x4_s8;
        } else if (isHeightSufficientForRows(context)) {
            return R.layout.view_widget_5x4_hl;
        }

        return R.layout.view_widget_5x4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        super.updateWidget(context, appWidgetManager, appWidgetId);
        if (views != null) {
            // Must follow super.updateWidget, since the views being bound are the ones the parents
            // filled.
            bindRemoteAdapters(context, views, appWidgetId);

            // The lists are refreshed per widget id, right before the final push.
            WeatherUtils.refreshWidgetList(context, appWidgetId);
            // Pushing again after binding sends the adapter bindings made on these views.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public int getRowCount() {
        return 4;
    }
}
