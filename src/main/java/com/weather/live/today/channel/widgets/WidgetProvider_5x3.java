/*
 * Provides the three-row sun-and-wind widget with list adapters. updateWidget lets SunWindWidget
 * fill and push the views, then binds the remote adapters and refreshes the list data for this
 * widget id. It then pushes the views once more. The layout comes from the same ordered size
 * checks as the other providers.
 */
package com.weather.live.today.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;

public class WidgetProvider_5x3 extends SunWindWidget {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x3.class;
    }

    /**
     * Checks run in order and the first true one wins; the plain 5x3 layout is the fallback.
     */
    @Override
    public int getLayoutId(Context context) {
        if (isHeightForForecastList(context)) {
            return R.layout.view_widget_5x3_note8;
        } else if (isFullWidgetShown(context)) {
            return R.layout.view_widget_5x3_s8;
        } else if (isHeightSufficientForRows(context)) {
            return R.layout.view_widget_5x3_hl;
        }

        return R.layout.view_widget_5x3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        super.updateWidget(context, appWidgetManager, appWidgetId);

        // Both the adapter binding and the list refresh are skipped when views is null.
        if (views != null) {
            // Binding works on the views left by the parent chain, so it must follow
            // super.updateWidget.
            bindRemoteAdapters(context, views, appWidgetId);

            WeatherUtils.refreshWidgetList(context, appWidgetId);
            // The extra push sends the bound adapters along with the content the parents wrote.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public int getRowCount() {
        return 3;
    }
}
