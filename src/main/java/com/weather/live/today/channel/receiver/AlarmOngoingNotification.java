/*
 * Alarm-fired receiver that restarts the ongoing-notification service, but only while the
 * KEY_NOTIFICATION_ONGOING preference is on. Any failure while checking or starting is logged and
 * swallowed, so the broadcast ends normally.
 */
package com.weather.live.today.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.service.OngoingNotificationService;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
             if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                OngoingNotificationService.start(context, new Intent());
             }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
