/*
 * Renders one simple transparent weather widget into RemoteViews and sends it to the
 * AppWidgetManager. updateWidget looks up the widget's address through the navigator and loads its
 * cached weather. It then fills the summary, temperatures, date and clock, or shows "--"
 * placeholders and may request fresh data. The resolved address, weather and views are stored in
 * protected fields, so subclasses can call super.updateWidget and then add more views to the same
 * RemoteViews. The unit, time format and layout come from BaseWidgetProvider members such as
 * temperatureUnit, timeFormat and getLayoutId.
 */
package com.weather.live.today.channel.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.widgets.WidgetNavigator;
import com.weather.live.today.channel.widgets.WidgetPreferences;
import com.weather.live.today.channel.widgets.WidgetUpdater;
import com.weather.live.today.channel.widgets.appwidget.BaseWidgetProvider;

import java.util.TimeZone;

public abstract class SimpleTransparentWidget extends BaseWidgetProvider {

    /**
     * Weather used for the latest update. It is null when there is no address or no cached
     * weather, and subclasses treat null as a signal to show placeholders.
     */
    protected WeatherEntity weatherEntity;
    protected Address address;
    /**
     * Views from the latest update. They are replaced by the empty layout when no address is
     * found.
     */
    protected RemoteViews remoteViews;

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created lazily and kept for later updates.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        // The address is resolved by the position stored for this widget id (-1, for a new
        // widget, becomes the first address).
        int addressPosition = WidgetUpdater.getWidgetAddressPosition(context, appWidgetId);
        address = navigator.selectAddressAt(context, addressPosition, appWidgetId);
        // Every update starts from a fresh RemoteViews, so each branch must set every view it
        // wants to show.
        remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        setBlurredBackground(context, remoteViews, appWidgetId, WidgetPreferences.getTransparentOpacity(context));
        if (address == null) {
            // With no address the prepared views, including the background, are dropped for the
            // empty layout. Clearing weatherEntity sends subclasses down their placeholder path.
            remoteViews = createTransparentEmptyViews(context, appWidgetId);
            weatherEntity = null;
        } else {
            // This id gates further network calls for this address.
            String currentAddressId = ApplicationModules.getAddressId(address);
            weatherEntity = navigator.getWeatherForAddress(context, address);
            // A current-location address shows a generic label unless the user chose to show its
            // real name.
            if (address.isCurrentAddress && !WidgetPreferences.isShowCurrentLocationName(context)) {
                remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.txt_current_location));
            } else {
                remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            }
            // The date is first written in the device's default zone. The weather branch
            // overwrites it with the weather's own time zone.
            remoteViews.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, TimeZone.getDefault().getID()));
            boolean requestRefresh = false;
            if (weatherEntity != null) {
                int timeZoneOffset = getTimeZoneOffset(address, weatherEntity);
                remoteViews.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIconRes(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Values are treated as Fahrenheit and rounded before conversion. For example,
                // 50.4 rounds to 50, which converts to 10. Max and min are read from the first
                // daily entry, which must exist.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // In 24-hour mode the marker view is emptied so no AM/PM text shows.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(timeZoneOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatTime(timeZoneOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(timeZoneOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // Cached weather may still trigger a refresh when refreshIfStale judges it old.
                refreshIfStale(context, address, weatherEntity);
            } else {
                // No cached weather yet: request it if possible and show placeholders
                if (WidgetUpdater.isCallAllowed(currentAddressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherRefresh(context, address);
                    requestRefresh = true;
                }
                // Without weather the date comes from the device clock, written as weekday, month
                // name and two-digit day.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            updateRefreshState(context, appWidgetId, remoteViews);
            // This runs after updateRefreshState, so the animation overrides the refresh state it
            // set. RemoteViews applies its actions in order.
            if (requestRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            bindWidgetViews(context, remoteViews, appWidgetId, address);
        }
        // The empty layout and the filled layout both reach the manager here. Subclasses then send
        // their extended version.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
