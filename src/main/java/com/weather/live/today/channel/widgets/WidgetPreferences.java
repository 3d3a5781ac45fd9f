/*
 * Reads and writes widget display options in SharedPreference; each option is a getter and setter
 * pair under its own key, with a default used when nothing is stored. The setters for location
 * name and date-time compare the new value with the stored one. They call
 * WeatherUtils.updateWidgets only when it changes, so writing the same value again causes no
 * redraw.
 */
package com.weather.live.today.channel.widgets;

import android.content.Context;

import com.utility.SharedPreference;
import com.weather.live.today.channel.utils.AutoStartHelper;
import com.weather.live.today.channel.utils.WeatherUtils;

public class WidgetPreferences {
    public static void setTransparentOpacity(Context context, float progress) {
        SharedPreference.setFloat(context, "TRANSPARENT_WIDGET_OPACITY", progress);
    }

    public static float getTransparentOpacity(Context context) {
        // Falls back to 0.05 when unset; values are stored as given, with no range check here.
        return SharedPreference.getFloat(context, "TRANSPARENT_WIDGET_OPACITY", 0.05f);
    }

    public static void setShowSettingOnWidget(Context context, boolean isShowSettingOnWidget) {
        SharedPreference.setBoolean(context, "SHOW_SETTING_ON_WIDGET", isShowSettingOnWidget);
    }

    public static boolean isShowSettingOnWidget(Context context) {
        // The settings shortcut is shown by default.
        return SharedPreference.getBoolean(context, "SHOW_SETTING_ON_WIDGET", true);
    }

    public static void setOpenCalendarWhenClickDate(Context context, boolean openCalendarWhenClickDate) {
        SharedPreference.setBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", openCalendarWhenClickDate);
    }

    public static boolean isOpenCalendarWhenClickDate(Context context) {
        return SharedPreference.getBoolean(context, "OPEN_CALENDAR_WHEN_CLICK_DATE", false);
    }

    public static void setOpenAlarmWhenClickTime(Context context, boolean openAlarmWhenClickTime) {
        SharedPreference.setBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", openAlarmWhenClickTime);
    }

    public static boolean isOpenAlarmWhenClickTime(Context context) {
        return SharedPreference.getBoolean(context, "OPEN_ALARM_WHEN_CLICK_TIME", false);
    }

    public static void setShowCurrentLocationName(Context context, boolean showCurrentLocationName) {
        // The old value must be read before the write, since afterwards the getter would return
        // the new value and no change could be seen. When nothing is stored yet, the old value is
        // the device-dependent default.
        boolean currentValue = isShowCurrentLocationName(context);
        SharedPreference.setBoolean(context, "SHOW_CURRENT_LOCATION_NAME", showCurrentLocationName);
        if (showCurrentLocationName != currentValue) {
            WeatherUtils.updateWidgets(context);
        }
    }

    public static boolean isShowCurrentLocationName(Context context) {
        // The default depends on the device: off where AutoStartHelper reports a restricted
        // device, on elsewhere.
        return SharedPreference.getBoolean(context, "SHOW_CURRENT_LOCATION_NAME", !AutoStartHelper.isRestrictedDevice(context));
    }

    public static void setShowDateTime(Context context, boolean showDateTime) {
        // Same read-before-write order as for the location name, so the redraw fires only on a
        // real change.
        boolean currentValue = isShowDateTime(context);
        SharedPreference.setBoolean(context, "SHOW_DATE_TIME", showDateTime);
        if (showDateTime != currentValue) {
            WeatherUtils.updateWidgets(context);
        }
    }

    public static boolean isShowDateTime(Context context) {
        // Uses the same device-dependent default as the location name.
        return SharedPreference.getBoolean(context, "SHOW_DATE_TIME", !AutoStartHelper.isRestrictedDevice(context));
    }
}
