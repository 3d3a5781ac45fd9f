package com.weather.live.today.channel.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.weather.live.today.channel.widgets.WidgetUpdater;

import java.util.concurrent.TimeUnit;

/**
 * A periodic job that refreshes widgets while the network is connected.
 */
public class FrequencyUpdateJob extends Job {

    public static void scheduleUpdate() {

            // Period of 15 minutes with 5 minutes flex. The tag must match the one in
            // WeatherJobCreator.
            new JobRequest.Builder("job_frequency_update_tag")
                    .b(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .a(true)
                    .a()
                    .D();
        }

    @Override
    protected Result onRunJob(Params params) {

        WidgetUpdater.updateWidgets(i().getApplicationContext());
        WidgetUpdater.refreshWidgetData(i().getApplicationContext());
        return Result.SUCCESS;
    }
}
