package com.weather.live.today.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.live.today.channel.service.OngoingNotificationService;
import com.weather.live.today.channel.utils.WeatherUtils;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        // This refresh runs for every action, so a TIME_TICK updates the widgets twice, each time
        // on its own thread off the main thread.
        new Thread(() -> refreshOnTick(context)).start();
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            new Thread(() -> refreshOnTimeTick(context)).start();
        } else if (intent.getAction().equals("REFRESH_ONGOING_NOTIFICATION")) {
            OngoingNotificationService.start(context, new Intent());
        }
    }

    private static void refreshOnTick(Context context) {
        WeatherUtils.updateWidgets(context);
    }

    private static void refreshOnTimeTick(Context context) {
        WeatherUtils.updateWidgets(context);
    }
}
