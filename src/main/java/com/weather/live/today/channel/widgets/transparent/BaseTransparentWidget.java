/*
 * Renders one transparent weather widget into RemoteViews and pushes it to the AppWidgetManager.
 * updateWidget finds the widget's address through the navigator and reads the cached weather for
 * it. With weather it fills the temperature, summary, icon and clock views; without weather it
 * shows "--" placeholders and may ask for a refresh. The address, weather and views it builds stay
 * in protected fields, so a subclass can call super.updateWidget and then add its own views to the
 * same RemoteViews. The unit, time format and layout come from BaseWidgetProvider members such as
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

public abstract class BaseTransparentWidget extends BaseWidgetProvider {

    /**
     * Weather from the last update. It is null when no address was found or no weather is cached
     * for it, and subclasses read null as the cue to show placeholders.
     */
    protected WeatherEntity weatherEntity;
    protected Address address;
    /**
     * Views built by the last update call. When there is no address, they are replaced by the
     * empty layout.
     */
    protected RemoteViews remoteViews;

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on first use and reused by later updates of this provider
        // instance.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        // The address is looked up by the position stored for this widget id (-1, for a new
        // widget, becomes the first address).
        int addressPosition = WidgetUpdater.getWidgetAddressPosition(context, appWidgetId);
        address = navigator.selectAddressAt(context, addressPosition, appWidgetId);
        // A new RemoteViews is built for every update, so no text from an earlier update carries
        // over. Each branch below must set every view it wants filled.
        remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // At this point the date uses the device's default time zone. Both weather branches write
        // it again.
        remoteViews.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, TimeZone.getDefault().getID()));
        setBlurredBackground(context, remoteViews, appWidgetId, WidgetPreferences.getTransparentOpacity(context));
        if (address == null) {
            // With no address the whole layout is swapped for the empty views, which drops the
            // date and background just set. weatherEntity is cleared so that subclasses take their
            // placeholder path.
            remoteViews = createTransparentEmptyViews(context, appWidgetId);
            weatherEntity = null;
        } else {
            // This id decides below whether another network call may be made for this address.
            String currentAddressId = ApplicationModules.getAddressId(address);
            weatherEntity = navigator.getWeatherForAddress(context, address);
            // A current-location address shows a generic label unless the user chose to show its
            // real name.
            if (address.isCurrentAddress && !WidgetPreferences.isShowCurrentLocationName(context)) {
                remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.txt_current_location));
            } else {
                remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            }
            boolean requestRefresh = false;
            if (weatherEntity != null) {
                // The offset from getTimeZoneOffset drives the clock text below, so the hour is
                // not read straight from the device.
                int timeZoneOffset = getTimeZoneOffset(address, weatherEntity);
                remoteViews.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, TimeZone.getDefault().getID()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIconRes(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Temperatures are kept in Fahrenheit and rounded to a whole degree before
                // conversion. For example, 71.6 rounds to 72, converts to about 22.2 and displays
                // as 22. Today's max and min come from the first daily entry, so the daily list
                // must not be empty.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // In 12-hour mode the AM/PM marker goes in its own view. In 24-hour mode that view
                // is set to an empty string so it shows nothing.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(timeZoneOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatTime(timeZoneOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(timeZoneOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // Even with cached weather, refreshIfStale may ask for newer data for this
                // address.
                refreshIfStale(context, address, weatherEntity);
            } else {
                // No cached weather yet: request it if possible and show placeholders
                if (WidgetUpdater.isCallAllowed(currentAddressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherRefresh(context, address);
                    requestRefresh = true;
                }
                remoteViews.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, TimeZone.getDefault().getID()));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    // With no weather there is no offset, so the clock shows the device's current
                    // time.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            updateRefreshState(context, appWidgetId, remoteViews);
            // These visibility changes come after updateRefreshState, so when a request was just
            // sent the animation replaces whatever refresh state it set. RemoteViews applies
            // actions in the order they were added.
            if (requestRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // The remaining views are bound last, after all content is set.
            bindWidgetViews(context, remoteViews, appWidgetId, address);
        }

        // Both the empty layout and the filled layout are pushed here. Subclasses push again after
        // adding their own views.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
