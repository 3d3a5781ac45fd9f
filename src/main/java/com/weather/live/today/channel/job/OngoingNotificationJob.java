/*
 * Periodically starts OngoingNotificationService while the location permission is granted, and
 * reports failure to the job library otherwise. scheduleOngoing and cancelOngoing add and remove
 * the periodic request by the tag that WeatherJobCreator maps to this class.
 */
package com.weather.live.today.channel.job;

import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.service.OngoingNotificationService;

import java.util.concurrent.TimeUnit;

public class OngoingNotificationJob extends Job {

    @Override
    protected Result onRunJob(Params params) {
        if (WeatherUtils.isLocationPermissionGranted(getContext())) {
            OngoingNotificationService.start(getContext(), new Intent());
            return Result.SUCCESS;
        } else {
            // Without the permission nothing is started on this run.
            return Result.FAILURE;
        }
    }

    public static void scheduleOngoing() {
        try {
            new JobRequest.Builder("job_ongoing_notification_tag")
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        } catch (Exception e) {
            // Scheduling errors are printed and swallowed, so callers get no signal that no job
            // was set.
            e.printStackTrace();
        }
    }

    public static void cancelOngoing() {
        JobManager.instance().cancelAllForTag("job_ongoing_notification_tag");
    }
}
