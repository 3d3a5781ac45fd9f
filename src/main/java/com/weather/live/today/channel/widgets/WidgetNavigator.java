/*
 * Moves a home-screen widget through the saved address list and asks its widget provider to
 * redraw. Each step reads the list from ApplicationModules, then clamps or wraps the widget's
 * stored position. It writes the chosen address id and position through
 * WidgetUpdater.saveWidgetAddress, and updateWidgets then broadcasts an update to every instance
 * of the given provider class. The position persisted by WidgetUpdater is the only state carried
 * from one call to the next.
 */
package com.weather.live.today.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.WeatherEntity;

import java.util.List;

public class WidgetNavigator {
    public WeatherEntity getWeatherForAddress(Context context, Address address) {
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    /**
     * Clamps rather than wraps: with three addresses, position -2 becomes 0 and position 7 becomes
     * 2, and the clamped index is the one stored. With no addresses it stores an empty id at
     * position 0 and returns null.
     */
    public Address selectAddressAt(Context context, int position, int widgetId) {
        List<Address> currentAddressList = ApplicationModules.getAddressList(context);
        if (!currentAddressList.isEmpty()) {
            if (position < 0) {
                position = 0;
            } else if (position >= currentAddressList.size()) {
                position = currentAddressList.size() - 1;
            }
            Address address = currentAddressList.get(position);
            WidgetUpdater.saveWidgetAddress(context, widgetId, ApplicationModules.getAddressId(address), position);
            return address;
        }
        WidgetUpdater.saveWidgetAddress(context, widgetId, "", 0);
        return null;
    }

    /**
     * Wraps forward: with four addresses, stored position 3 or anything past the end goes to 0,
     * and position 1 goes to 2. A widget with no entry reads as -1 and so moves to 0.
     */
    public void showNextAddress(Context context, int widgetId, Class myWidget) {
        List<Address> currentAddressList = ApplicationModules.getAddressList(context);
        int widgetPos = WidgetUpdater.getWidgetAddressPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + widgetPos);
        if (!currentAddressList.isEmpty()) {
            if (widgetPos >= currentAddressList.size() - 1) {
                WidgetUpdater.saveWidgetAddress(context, widgetId, ApplicationModules.getAddressId(currentAddressList.get(0)), 0);
            } else {
                int newPosition = widgetPos + 1;
                WidgetUpdater.saveWidgetAddress(context, widgetId, ApplicationModules.getAddressId(currentAddressList.get(newPosition)), newPosition);
            }
        }
        // Runs even when the list is empty, so the widget is redrawn either way; it comes after
        // the save so the provider reads the new position.
        updateWidgets(context, myWidget);
        DebugLog.loge("-> [" + widgetId + "]: " + WidgetUpdater.getWidgetAddressPosition(context, widgetId));
    }

    /**
     * Wraps backward: position 0, -1 (no entry) or any index past the end jumps to the last index.
     * With four addresses, 2 becomes 1 and 0 becomes 3.
     */
    public void showPreviousAddress(Context context, int widgetId, Class myWidget) {
        List<Address> currentAddressList = ApplicationModules.getAddressList(context);
        int widgetPos = WidgetUpdater.getWidgetAddressPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + widgetPos);
        if (!currentAddressList.isEmpty()) {
            if (widgetPos > 0 && widgetPos <= currentAddressList.size() - 1) {
                int newPosition = widgetPos - 1;
                WidgetUpdater.saveWidgetAddress(context, widgetId, ApplicationModules.getAddressId(currentAddressList.get(newPosition)), newPosition);
            } else {
                WidgetUpdater.saveWidgetAddress(context, widgetId, ApplicationModules.getAddressId(currentAddressList.get(currentAddressList.size() - 1)), currentAddressList.size() - 1);
            }
        }
        updateWidgets(context, myWidget);
        DebugLog.loge("-> [" + widgetId + "]: " + WidgetUpdater.getWidgetAddressPosition(context, widgetId));
    }

    /**
     * Sends APPWIDGET_UPDATE explicitly to the provider class with every id it owns, so all of its
     * instances refresh, not only the one that was tapped. No broadcast is sent when none are
     * placed.
     */
    public void updateWidgets(Context context, Class myWidget) {
        Intent refreshUi = new Intent(context, myWidget);
        refreshUi.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, myWidget));
        if (allWidgetIds != null && allWidgetIds.length > 0) {
            refreshUi.putExtra("appWidgetIds", allWidgetIds);
            context.sendBroadcast(refreshUi);
        }
    }
}
