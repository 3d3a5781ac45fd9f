/*
 * Restores the app's background pieces after boot, each gated by its own saved setting: the
 * screen-state receiver for weather news, the ongoing and daily notifications, the screen-state
 * service and, before Android O, the location service. The steps run in order inside one try
 * block, so an exception in one skips all later ones.
 */
package com.weather.live.today.channel.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.news.WeatherNewsHelper;
import com.weather.live.today.channel.service.LocationService;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.WeatherUtils;

public class BootUpReceiver extends BroadcastReceiver {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.loge("BootUpReceiver");
        try {
            if (WeatherNewsHelper.isWeatherNewsEnabled(context)) {
                // A dynamically registered receiver does not survive a reboot, so it is registered
                // again here.
                if (RuntimePermissions.checkOverlayPermission(context)) {
                    WeatherNewsHelper.registerScreenReceiver(context);
                }
            }
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                NotificationScheduler.startOngoingNotification(context);
            }
            // The daily setting is stored as a string. Only "true", in any letter case, enables
            // it; a missing value parses to false.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context))) {
                NotificationScheduler.scheduleDailyNotification(context);
            }
            if (WeatherUtils.shouldInitApp(context) && WeatherUtils.shouldStartScreenService(context)) {
                BaseApplication.startScreenStateService(context);
            }
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
