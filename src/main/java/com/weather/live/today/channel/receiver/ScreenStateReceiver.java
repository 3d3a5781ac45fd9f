/*
 * On screen-on or unlock, starts the weather news fetch when WeatherNewsHelper allows it and the
 * overlay permission is held. It then runs a throttled refresh of the widgets, the ongoing
 * notification and location. Screen-off broadcasts are ignored.
 */
package com.weather.live.today.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.news.GetDataNewsService;
import com.weather.live.today.channel.news.WeatherNewsHelper;
import com.weather.live.today.channel.service.LocationService;
import com.weather.live.today.channel.service.OngoingNotificationService;
import com.weather.live.today.channel.utils.ConnectivityHelper;
import com.weather.live.today.channel.utils.WeatherUtils;

public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        DebugLog.loge("action: " + action);
        if (action != null && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_USER_PRESENT))) {
            showWeatherNews(context);
            onScreenOn(context);
        }
    }

    public void showWeatherNews(Context context) {
        // canShowWeatherNews runs twice here and can write preferences. On first run this log call
        // saves the flag, and the second call then also returns false.
        DebugLog.loge("can Show Weather News: " + WeatherNewsHelper.canShowWeatherNews(context));
        if (WeatherNewsHelper.canShowWeatherNews(context)) {
            if (RuntimePermissions.checkOverlayPermission(context)) {
                try {
                    GetDataNewsService.start(context, new Intent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onScreenOn(Context context) {
        // The new time is saved before the check, so each screen-on restarts the minute. For
        // example, screen-on at 0 s refreshes, while screen-ons at 30 s and 80 s do not (gaps of
        // 30 s and 50 s). With no saved time the gap is huge, so the first screen-on refreshes.
        long lastTimeScreenOn = SharedPreference.getLong(context, "last_time_screen_on", 0L);
        SharedPreference.setLong(context, "last_time_screen_on", System.currentTimeMillis());
        if ((System.currentTimeMillis() - lastTimeScreenOn) > 60000L) {
            DebugLog.loge("LAST_TIME_SCREEN_ON greater than 1 minute");
            WeatherUtils.updateWidgets(context);
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                // The ongoing notification and the location service are restarted here only below
                // Android O.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    OngoingNotificationService.start(context, new Intent());
                }
            }
            if (ConnectivityHelper.getInstance().isConnected(context) && WeatherUtils.isLocationPermissionGranted(context)) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
                }
            }
        }
    }
}
