/*
 * Maps job tags to new job instances for the job library; each tag here must equal the one used
 * where that job is scheduled.
 */
package com.weather.live.today.channel.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class WeatherJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "job_ongoing_notification_tag":
                return new OngoingNotificationJob();
            case "job_frequency_update_tag":
                return new FrequencyUpdateJob();
            case "DailyNotificationJob_1":
            case "DailyNotificationJob_2":
            case "DailyNotificationJob_3":
                return new DailyNotificationJob();
        }
        // Any other tag yields null, so no job is created for it.
        return null;
    }
}
