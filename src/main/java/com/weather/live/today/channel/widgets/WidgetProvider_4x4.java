/*
 * Provides the four-row daily-detail widget with list adapters. updateWidget lets
 * DailyDetailWidget fill and push the views, then binds the remote adapters and refreshes the list
 * data for this widget id. It then pushes the same views once more. Layout choice follows the same
 * ordered size checks as the other providers.
 */
package com.weather.live.today.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;

/**
 * 2Widget_4x4_that provide current conditions
 */
public class WidgetProvider_4x4 extends DailyDetailWidget {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x4.class;
    }

    /**
     * Checks run in order and the first true one wins; the plain 4x4 layout is the fallback.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isHeightForForecastList(context)) {
            return R.layout.view_widget_4x4_note8;
        } else if (isFullWidgetShown(context)) {
            return R.layout.view_widget_4x4_s8;
        } else if (isHeightSufficientForRows(context)) {
            return R.layout.view_widget_4x4_hl;
        }

        return R.layout.view_widget_4x4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        super.updateWidget(context, appWidgetManager, appWidgetId);

        if (views != null) {
            // Binding uses the views the parent left in the inherited field, so it has to come
            // after super.updateWidget.
            bindRemoteAdapters(context, views, appWidgetId);

            // The lists are refreshed only when views exist.
            WeatherUtils.refreshWidgetList(context, appWidgetId);
            // Pushing again after binding sends the adapter bindings made on these views along
            // with the parent's content.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public int getRowCount() {
        return 4;
    }
}
