/*
 * Renders one app widget instance with the clock, date, place name, weather summary, icon and
 * current temperature for the address assigned to that widget id. updateWidget reads the widget's
 * stored address position and loads the address and its cached weather through the navigator. It
 * then fills a fresh RemoteViews and pushes it with updateAppWidget. The address, the weather
 * (null when absent) and the filled views stay in protected fields. A subclass calls
 * super.updateWidget, adds its own fields to the same views and pushes them again. With no
 * weather, placeholders are shown and a fetch may be requested.
 */
package com.weather.live.today.channel.widgets;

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
import com.weather.live.today.channel.widgets.appwidget.BaseWidgetProvider;

import java.util.TimeZone;

/**
 * Show current temp and weather summary
 */
public abstract class CurrentConditionsWidget extends BaseWidgetProvider {
    /**
     * Weather for the chosen address, or null when no address was found or nothing is cached;
     * subclasses read it after super.updateWidget to choose between real values and "--".
     */
    protected WeatherEntity weather;
    protected Address address;
    /**
     * Views built by the latest updateWidget call; subclasses add to this same object and must
     * push it again themselves.
     */
    protected RemoteViews views;

    /**
     * Both the no-address branch and the normal branch reach the single updateAppWidget call at
     * the end, so every run pushes the views once here.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        // The navigator is only created when missing, so later updates through this provider
        // instance reuse it.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }

        // The stored position for this widget id picks which saved address is shown;
        // selectAddressAt also gets the id itself.
        int index = WidgetUpdater.getWidgetAddressPosition(context, appWidgetId);
        address = navigator.selectAddressAt(context, index, appWidgetId);
        // A new RemoteViews is built on every call, so nothing set in an earlier update carries
        // over; the layout comes from the subclass's getLayoutId.
        views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no address the views are swapped for createEmptyViews, and weather is cleared so
        // subclasses also take their "--" paths.
        if (address == null) {
            views = createEmptyViews(context, appWidgetId);
            weather = null;
        } else {
            // addressId is only used below, to ask isCallAllowed whether a fetch may be made for
            // this address.
            String addressId = ApplicationModules.getAddressId(address);

            weather = navigator.getWeatherForAddress(context, address);

            // The device-local time is written first as a fallback and is overwritten with the
            // location's time when weather exists. Clearing tv_widget_hour_type leaves 24-hour
            // mode without an AM/PM marker; 12h mode overwrites both views.
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if(timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }

            // The date also starts in the device's default time zone and is replaced below using
            // the weather's time zone.
            views.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, TimeZone.getDefault().getID()));

            // A default background is set first so the widget has one even when weather is
            // missing.
            views.setImageViewResource(R.id.iv_default_background_widget,getBackgroundResource(context,""));
            // When the current address is used but showing its name is turned off, a generic label
            // is shown instead of the formatted address.
            if (address.isCurrentAddress && !WidgetPreferences.isShowCurrentLocationName(context)) {
                views.setTextViewText(R.id.tv_widget_address_name,
                        context.getString(R.string.txt_current_location));
            } else {
                views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            }

            boolean needUpdateWidget = false;
            if (weather != null) {
                // hourOffset is derived from the address and the weather and is passed to
                // formatTime, so the clock shows the location's time rather than the device's.
                int hourOffset = getTimeZoneOffset(address, weather);

                views.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, weather.getTimezone()));
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(hourOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");
                if(timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(hourOffset, "hh:mm"));
                    views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatTime(hourOffset, "a"));
                }

                views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                // The icon resource is chosen from both the summary text and the icon code.
                views.setImageViewResource(R.id.iv_widget_summary,getWeatherIconRes(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));

                // Replaces the default background set above with one chosen by the current icon
                // code.
                views.setImageViewResource(R.id.iv_default_background_widget,getBackgroundResource(context,weather.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")){
                    // The temperature is rounded before fahrenheitToCelsius and again after it. For
                    // example, 71.6 rounds to 72, which converts to about 22.2 and then rounds to 22.
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    // Since the Celsius branch converts with fahrenheitToCelsius, the stored value
                    // is treated as Fahrenheit here and only rounded, e.g. 71.4 shows as 71.
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }

                // Passing a null bitmap clears iv_background_widget on every update that has
                // weather.
                views.setImageViewBitmap(R.id.iv_background_widget, null);
                // When weather exists, the decision to fetch again is left to refreshIfStale,
                // which gets the address and the weather just loaded.
                refreshIfStale(context, address, weather);
            } else {
                // With no cached weather, a fetch is only requested when isCallAllowed allows it
                // and the network is up; needUpdateWidget then switches on the spinner.
                if (WidgetUpdater.isCallAllowed(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWeatherRefresh(context, address);
                    needUpdateWidget = true;
                }
                // Placeholders replace every value, and the icon and background fall back to what
                // an empty icon code gives.
                views.setTextViewText(R.id.tv_widget_summary, "--");
                views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
                views.setImageViewResource(R.id.iv_default_background_widget,getBackgroundResource(context,""));

                views.setTextViewText(R.id.tv_widget_temperature, "--");
                views.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // The next and previous arrows only appear with two or more addresses; an addressCount
            // of 0 or 1 hides both.
            if (addressCount <= 1) {
                views.setViewVisibility(R.id.iv_next_widget, View.GONE);
                views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            // updateRefreshState runs before the needUpdateWidget override, so when a fetch was
            // just requested the spinner is shown whatever updateRefreshState set for these two
            // views.
            updateRefreshState(context, appWidgetId, views);

            if(needUpdateWidget) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            bindWidgetViews(context, views, appWidgetId, address);
        }

        // For subclasses this is only the first push; they push the same views again after adding
        // their fields.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
