/*
 * Declares the four-row 5x4 transparent widget provider on DetailedSimpleTransparentWidget. It
 * picks a layout from inherited size checks. After the inherited update it binds list adapters to
 * the inherited remoteViews, refreshes the widget's list and pushes the views, skipping all of
 * this when remoteViews is null.
 */
package com.weather.live.today.channel.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;

public class WidgetTransparentProvider_5x4 extends DetailedSimpleTransparentWidget {
    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first true check picks note8, then s8, then hl, and otherwise the base layout.
        return isHeightForForecastList(context) ? R.layout.view_widget_transparent_5x4_note8 :
                isFullWidgetShown(context) ? R.layout.view_widget_transparent_5x4_s8 :
                        isHeightSufficientForRows(context) ? R.layout.view_widget_transparent_5x4_hl :
                                R.layout.view_widget_transparent_5x4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        super.updateWidget(context, appWidgetManager, appWidgetId);
        // The inherited remoteViews is read after super's update, so a null there ends the method
        // without a push.
        if (remoteViews != null) {
            // Binding comes before updateAppWidget so the pushed views carry the list adapters.
            bindRemoteAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.refreshWidgetList(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId,
                    remoteViews);
        }
    }

    @Override
    public int getRowCount() {
        return 4;
    }
}
