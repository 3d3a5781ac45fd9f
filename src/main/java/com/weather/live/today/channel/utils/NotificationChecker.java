package com.weather.live.today.channel.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user allows this app's notifications in the system settings.
 */
public class NotificationChecker {

    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        // Reflects the app-wide switch only. A single blocked channel is not detected here.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
