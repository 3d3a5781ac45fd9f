package com.weather.live.today.channel.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;
import com.weather.live.today.channel.job.DailyNotificationJob;
import com.weather.live.today.channel.job.OngoingNotificationJob;
import com.weather.live.today.channel.receiver.AlarmOngoingNotification;
import com.weather.live.today.channel.service.OngoingNotificationService;

/**
 * Starts and stops the two notifications. The ongoing one (id 1122) is drawn now and redrawn by a
 * repeating alarm to AlarmOngoingNotification; the daily one runs as three daily jobs at 6, 12 and
 * 18 o'clock (DailyNotificationJob).
 */
public class NotificationScheduler {

    /**
     * Must match the id the ongoing notification is posted under, or the cancel in
     * stopOngoingNotification misses it.
     */
    public static final int ONGOING_NOTIFICATION_ID = 1122;
    /**
     * Arming and cancelling must use the same request code and intent. A different one would be a
     * different PendingIntent and would leave the alarm running.
     */
    private static final int ONGOING_ALARM_REQUEST = 1123;
    /**
     * Paired by index with DAILY_HOURS, so the two arrays must keep the same length and order.
     */
    private static final String[] DAILY_TAGS = {"DailyNotificationJob_1", "DailyNotificationJob_2", "DailyNotificationJob_3"};
    private static final int[] DAILY_HOURS = {6, 12, 18};

    /**
     * Draws (or redraws) the ongoing notification now and arms its repeating alarm; the service
     * itself does nothing while the notification is switched off.
     */
    public static void startOngoingNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC does not wake the device, and inexact repeating lets the system batch the alarm.
            // Redraws come roughly every 15 minutes while awake. The first one is a full interval
            // away because the service draws right below.
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, getOngoingAlarmIntent(context));
        }
        // Draws now, so the notification appears without waiting for the first alarm.
        OngoingNotificationService.start(context, new Intent());
    }

    /** Removes the ongoing notification and stops its alarm and periodic job. */
    public static void stopOngoingNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(getOngoingAlarmIntent(context));
        }
        // The alarm and the job are both stopped before the notification is removed, so neither
        // puts it back afterwards.
        OngoingNotificationJob.cancelOngoing();
        NotificationManagerCompat.from(context).cancel(ONGOING_NOTIFICATION_ID);
    }

    public static void scheduleDailyNotification(Context context) {
        for (int i = 0; i < DAILY_TAGS.length; i++) {
            DailyNotificationJob.scheduleDailyNotification(DAILY_TAGS[i], DAILY_HOURS[i]);
        }
    }

    public static void stopDailyNotification(Context context) {
        for (String tag : DAILY_TAGS) {
            // Cancelling by tag removes each daily job whatever its schedule.
            JobManager.instance().cancelAllForTag(tag);
        }
    }

    private static PendingIntent getOngoingAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmOngoingNotification.class);
        // The same request code and component are used every time, so arming again replaces the
        // existing alarm instead of adding a second one.
        return PendingIntent.getBroadcast(context, ONGOING_ALARM_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
