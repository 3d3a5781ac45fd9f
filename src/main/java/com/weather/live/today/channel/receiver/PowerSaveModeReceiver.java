package com.weather.live.today.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.live.today.channel.utils.WeatherUtils;

/**
 * Registered at runtime by WidgetUpdater for POWER_SAVE_MODE_CHANGED. The widgets are redrawn so
 * their power-save warning icon follows the new mode. The redraw only sends broadcasts, so it
 * runs right here.
 */
public class PowerSaveModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("POWER_SAVE_MODE_CHANGED: " + WeatherUtils.isPowerSaveModeOn(context));
        // No mode is passed on, so each widget redraw has to read the power-save state again. By
        // the time this broadcast arrives, that state is already the new one.
        WeatherUtils.updateWidgets(context);
    }
}
