/*
 * Runs every 15 minutes while a network connection is present. Each run redraws the app's
 * home-screen widgets and then asks WidgetService to reload weather for the addresses those
 * widgets show. scheduleUpdate registers the periodic request under the tag that WeatherJobCreator
 * maps back to this class, and onRunJob does both steps on the application context.
 */
package com.weather.live.today.channel.job;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.weather.live.today.channel.service.WidgetService;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.widgets.WidgetUpdater;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FrequencyUpdateJob extends Job {

    public static void scheduleUpdate() {

            // A 5-minute flex lets each run fall in the last 5 minutes of its 15-minute period.
            // setUpdateCurrent replaces any earlier request with this tag.
            new JobRequest.Builder("job_frequency_update_tag")
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        }

    @Override
    protected Result onRunJob(Params params) {

        WeatherUtils.updateWidgets(getContext().getApplicationContext());
        refreshWidgetData(getContext().getApplicationContext());
        // SUCCESS is returned whatever the redraw and refresh calls did.
        return Result.SUCCESS;
    }

    /**
     * Asks WidgetService to fetch fresh weather once for each address shown on a placed widget.
     */
    private static void refreshWidgetData(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A LinkedHashSet drops repeated ids and keeps first-seen order, so three widgets showing
        // two addresses start the service twice, not three times.
        Set<String> addressIds = new LinkedHashSet<>();
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // Only providers from this app's own package are considered.
            if (!info.provider.getPackageName().equals(context.getPackageName())) continue;
            for (int widgetId : manager.getAppWidgetIds(info.provider)) {
                addressIds.add(WidgetUpdater.getWidgetAddressId(context, widgetId));
            }
        }
        for (String addressId : addressIds) {
            // An empty id is skipped rather than sent to the service.
            if (addressId.isEmpty()) continue;
            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra("com.weather.live.today.channel.live.forecastWIDGET_REFRESH", "com.weather.live.today.channel.live.forecastWIDGET_REFRESH");
            intent.putExtra("ADDRESS_ID", addressId);
            WidgetService.start(context, intent);
        }
    }
}
