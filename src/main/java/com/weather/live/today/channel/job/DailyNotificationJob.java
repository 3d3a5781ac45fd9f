/*
 * Schedules daily jobs that each run once a day inside a short window and hand a notification
 * request carrying an hour of the day to DailyNotificationService. The hour is chosen from the
 * job's tag, so the tags used when scheduling must be the ones matched in onRunDailyJob and in
 * WeatherJobCreator.
 */
package com.weather.live.today.channel.job;

import android.content.Intent;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobRequest;
import com.weather.live.today.channel.service.DailyNotificationService;

import java.util.concurrent.TimeUnit;

public class DailyNotificationJob extends DailyJob {

    /**
     * The window runs from the given hour to five minutes later. For example, 6 gives a run
     * between 06:00 and 06:05.
     */
    public static void scheduleDailyNotification(String tag, int hour) {
        JobRequest.Builder builder = new JobRequest.Builder(tag)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true);
        // Both bounds are offsets from midnight. setUpdateCurrent replaces an earlier request with
        // the same tag instead of adding another.
        DailyJob.schedule(builder, TimeUnit.HOURS.toMillis(hour), TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(5));
    }

    @Override
    protected DailyJobResult onRunDailyJob(Params params) {
        // An unknown tag keeps the default of 6, the same hour as the first tag.
        int hour = 6;
        switch (params.getTag()) {
            case "DailyNotificationJob_1":
                hour = 6;
                break;
            case "DailyNotificationJob_2":
                hour = 12;
                break;
            case "DailyNotificationJob_3":
                hour = 18;
                break;
        }

        Intent intent = new Intent();
        // The service reads the chosen hour from the HOUR_OF_DAY extra.
        intent.putExtra("HOUR_OF_DAY", hour);
        DailyNotificationService.enqueueNotification(getContext(), intent);

        return DailyJobResult.SUCCESS;
    }
}
