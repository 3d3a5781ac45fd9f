package com.weather.live.today.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;

/**
 * 2Widget_4x3_that provide current conditions
 */
public class WidgetProvider_4x3 extends DailyDetailWidget {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x3.class;
    }

    @Override
    public int getLayoutId(Context context) {
        if (isHeightForForecastList(context)) {
            return R.layout.view_widget_4x3_note8;
        } else if (isFullWidgetShown(context)) {
            return R.layout.view_widget_4x3_s8;
        } else if (isHeightSufficientForRows(context)) {
            return R.layout.view_widget_4x3_hl;
        }

        return R.layout.view_widget_4x3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        // The parent renders and pushes the views first, and this override then adds the remote
        // adapters on top of them.
        super.updateWidget(context, appWidgetManager, appWidgetId);

        // Views can be left null by a parent path, so this guard skips the adapter binding and the
        // list refresh in that case.
        if (views != null) {
            bindRemoteAdapters(context, views, appWidgetId);

            // The lists are refreshed before the views are pushed, and the second updateAppWidget
            // call resends the views with the adapters bound.
            WeatherUtils.refreshWidgetList(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public int getRowCount() {
        return 3;
    }
}
