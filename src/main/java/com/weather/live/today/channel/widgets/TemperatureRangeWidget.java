/*
 * Renders the current conditions plus today's high and low for the address assigned to a widget
 * id, filling a fresh RemoteViews and pushing it with updateAppWidget. The steps match the
 * current-conditions widget, with two additions: it writes tv_temp_max and tv_temp_min, and it
 * keeps the location's hour offset in a field so SunWindWidget can format sunrise and sunset with
 * it. It does not hand staleness to refreshIfStale; it requests a fetch itself when the cached
 * weather is at least 30 minutes old. The address, weather and views stay in protected fields for
 * subclasses that extend the same views and push again.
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
 * Current conditions with today's max/min temperature
 */
public abstract class TemperatureRangeWidget extends BaseWidgetProvider {
    /**
     * Null when no address was found or nothing is cached; subclasses branch on it after
     * super.updateWidget.
     */
    protected WeatherEntity weather;
    protected Address address;
    /**
     * Views built by the latest call; subclasses add to this object and push it again.
     */
    protected RemoteViews views;
    /**
     * Only assigned when weather is present; otherwise it keeps the value from an earlier update,
     * so it should only be read together with non-null weather, as SunWindWidget does.
     */
    protected int hourOffset;

    /**
     * Both branches end at the one updateAppWidget call at the bottom, so every run pushes once
     * here.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        // Created lazily and then reused for later updates through this provider instance.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }

        // The stored position for this widget id chooses which saved address is displayed.
        int index = WidgetUpdater.getWidgetAddressPosition(context, appWidgetId);
        address = navigator.selectAddressAt(context, index, appWidgetId);
        // A new RemoteViews per call means nothing from an earlier update survives; the layout
        // comes from the subclass.
        views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // No address: empty views replace the fresh ones and weather is cleared so subclasses show
        // placeholders.
        if (address == null) {
            views = createEmptyViews(context, appWidgetId);
            weather = null;
        } else {
            // Used only for the isCallAllowed checks in both weather branches below.
            String addressId = ApplicationModules.getAddressId(address);

            weather = navigator.getWeatherForAddress(context, address);

            // The device-local time is a fallback that is overwritten with the location's time
            // when weather exists; an empty hour type means no AM/PM in 24-hour mode.
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_widget_hour_type, "");
            if(timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }

            // Date starts in the device's default zone and is redone with the weather's time zone
            // below.
            views.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, TimeZone.getDefault().getID()));

            // Default background first, so one is present even without weather.
            views.setImageViewResource(R.id.iv_default_background_widget,getBackgroundResource(context,""));
            // For the current address with its name turned off, a generic label replaces the
            // formatted address.
            if (address.isCurrentAddress && !WidgetPreferences.isShowCurrentLocationName(context)) {
                views.setTextViewText(R.id.tv_widget_address_name,
                        context.getString(R.string.txt_current_location));
            } else {
                views.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            }

            boolean needUpdateWidget = false;
            if (weather != null) {
                // Stored in the field rather than a local so SunWindWidget can reuse the same
                // offset for sunrise and sunset.
                hourOffset = getTimeZoneOffset(address, weather);

                views.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, weather.getTimezone()));
                views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(hourOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_widget_hour_type, "");

                if(timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatTime(hourOffset, "hh:mm"));
                    views.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatTime(hourOffset, "a"));
                }

                views.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_widget_summary, getWeatherIconRes(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // Replaces the default background with one chosen by the current icon code.
                views.setImageViewResource(R.id.iv_default_background_widget, getBackgroundResource(context, weather.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")){
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    // High and low come from the first daily entry and are converted like the
                    // current temperature: 50.4 rounds to 50, converts to 10.0 and shows as 10.
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // Treated as Fahrenheit and only rounded, e.g. 71.4 shows as 71.
                    views.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // A null bitmap clears iv_background_widget on each update that has weather.
                views.setImageViewBitmap(R.id.iv_background_widget, null);
                // All three must hold: isCallAllowed for this address, a network connection, and
                // at least 1800000 ms (30 minutes) since getUpdatedTime; Math.abs lets an updated
                // time ahead of the clock count as well. Data 29 minutes old is kept; at 30
                // minutes a fetch is requested. The spinner is not switched on here, so the cached
                // values stay visible.
                if (WidgetUpdater.isCallAllowed(addressId) && UtilsLib.isNetworkConnect(context) && Math.abs(System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000) {
                    requestWeatherRefresh(context, address);
                }
            } else {
                // With no weather at all, the age check is skipped and a refresh is tried whenever
                // isCallAllowed allows it and the network is up.
                if (WidgetUpdater.isCallAllowed(addressId) && UtilsLib.isNetworkConnect(context) ) {
                    requestWeatherRefresh(context, address);
                    needUpdateWidget = true;
                }
                // Placeholders replace every value, including the high and low, and the icon and
                // background fall back to an empty icon code.
                views.setTextViewText(R.id.tv_widget_summary, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");
                views.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getWeatherIcon(""));
                views.setImageViewResource(R.id.iv_default_background_widget,getBackgroundResource(context,""));

                views.setTextViewText(R.id.tv_widget_temperature, "--");
                views.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // Arrows only appear with two or more addresses; 0 or 1 hides both.
            if (addressCount <= 1) {
                views.setViewVisibility(R.id.iv_next_widget, View.GONE);
                views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                views.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            // The needUpdateWidget override comes after this call, so a just-requested fetch
            // always shows the spinner.
            updateRefreshState(context, appWidgetId, views);

            if(needUpdateWidget) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            bindWidgetViews(context, views, appWidgetId, address);
        }

        // For SunWindWidget this is the first of two pushes of the same views.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

}
