/*
 * Supplies the rows of a widget's daily forecast list. loadItems resolves the widget's address,
 * reads its stored weather and copies one page of daily entries into forecastItems, and getViewAt
 * turns each entry into a row layout. The page moves forward only in onDataSetChanged, when
 * WidgetUpdater.dailyNextIds holds this widget's id. It goes back to zero when the address
 * changes, the days run out or no weather is found. Rows read the unit, time zone and address
 * fields that the last load set, so a load has to run before rows are drawn.
 */
package com.weather.live.today.channel.widgets.items;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.utility.DebugLog;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.DataDay;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.widgets.WidgetUpdater;
import com.weather.live.today.channel.widgets.WidgetNavigator;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Feeds the daily forecast list of one widget, five days per page, advancing a page each time the
 * widget id is queued in dailyNextIds.
 */
public class DailyViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Filled by loadItems with at most six entries; a null entry is drawn as a row of dashes.
     */
    private volatile List<ForecastItem> forecastItems = new ArrayList<>();
    private volatile String addressName = "";
    private volatile String addressId;
    /**
     * Holds the device zone's display name until a successful load replaces it with the weather
     * data's timezone.
     */
    private volatile String timeZone;
    private volatile String temperatureUnit;
    /**
     * Read from the launching intent, or INVALID_APPWIDGET_ID when the extra is missing.
     */
    private volatile int appWidgetId;
    /**
     * Zero-based page of five days, changed only by onDataSetChanged and loadItems.
     */
    private int pageIndex = 0;
    private WidgetNavigator addressFinder;
    private Context context;

    public DailyViewsFactory(Context context, Intent intent) {
        this.timeZone = TimeZone.getDefault().getDisplayName();
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.addressId = WidgetUpdater.getWidgetAddressId(this.context, appWidgetId);
        // parseBoolean is true only for the text "true" in any letter case, so a missing or other
        // preference value selects Celsius.
        this.temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";
        addressFinder = new WidgetNavigator();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        // The unit is read again so a changed setting shows on the next refresh.
        this.temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";
        // The queued id is removed as it is used, so one queued entry advances the page by exactly
        // one before the reload.
        if (WidgetUpdater.dailyNextIds.contains(String.valueOf(appWidgetId))) {
            WidgetUpdater.dailyNextIds.remove(String.valueOf(appWidgetId));
            this.pageIndex += 1;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five rows, so a sixth loaded entry, such as day 5 on the first page of an 8-day
        // forecast, is not shown.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item);
        if (WidgetUpdater.isLargeResolution(context)) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item_s8);
        }
        // Positions past the loaded list keep the layout's own content, since no view is set for
        // them.
        if (position <= forecastItems.size() - 1) {
            ForecastItem forecastDay = forecastItems.get(position);
            if (forecastDay != null) {
                // The time is in milliseconds, and "EEE" gives a short weekday name in the zone
                // taken from the weather data.
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatDate(forecastDay.time, timeZone, "EEE"));
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly,
                        WeatherUtils.getWeatherIcon(forecastDay.summary, forecastDay.icon, true));
                // For C the stored values go through fahrenheitToCelsius before rounding; for F
                // they are rounded as stored.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(forecastDay.temperatureMax))));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(forecastDay.temperatureMin))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(forecastDay.temperatureMax)));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(forecastDay.temperatureMin)));
                }
            } else {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }

        }
        // Every row, placeholder or not, gets the same extras, which the platform merges into the
        // list's click template.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row keeps its id while its day changes between pages.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    private ForecastItem toForecastItem(DataDay dataDay) {
        ForecastItem item = new ForecastItem();
        item.icon = dataDay.getIcon();
        item.summary = dataDay.getSummary();
        // Seconds become milliseconds, e.g. 3600 becomes 3,600,000.
        item.time = dataDay.getTime() * 1000L;
        item.temperatureMin = dataDay.getTemperatureMin();
        item.temperatureMax = dataDay.getTemperatureMax();
        return item;
    }

    private void loadItems() {
        WeatherEntity weather;
        int addressPosition = WidgetUpdater.getWidgetAddressPosition(context, appWidgetId);
        Address address = addressFinder.selectAddressAt(context, addressPosition, appWidgetId);
        // Cleared first so a load that finds nothing leaves only placeholders, not the rows of the
        // last load.
        forecastItems.clear();
        List<ForecastItem> foreCastList = new ArrayList<>();
        if (address != null) {
            String addressId = ApplicationModules.getAddressId(address);
            // A different location starts again at its first page.
            if (!this.addressId.equals(addressId)) {
                pageIndex = 0;
            }
            this.addressId = addressId;
            weather = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            if (weather != null) {
                timeZone = weather.getTimezone();
                addressName = address.getFormatted_address();

                // Wraps once a page would start at or past the number of days; with 8 days, page 2
                // starts at 10 and resets to 0, so pages alternate between 0 and 1.
                if ((pageIndex - 1) * 5 >= weather.getDaily().getData().size()
                        || pageIndex * 5 >= weather.getDaily().getData().size()) {
                    pageIndex = 0;
                }
                int startIndex = pageIndex * 5;
                int endIndex = (pageIndex + 1) * 5;
                // On the last page shift the start back so the page stays filled
                if (endIndex >= weather.getDaily().getData().size()) {
                    // With 8 days on page 1, start 5 moves back by 10 - 7 = 3 to 2, so days 2 to 6
                    // are shown; the last entry is excluded by the check below. It stays at 0 or
                    // above when there are five days or fewer.
                    startIndex = Math.max(0, startIndex - (endIndex - (weather.getDaily().getData().size() - 1)));
                }
                // The inclusive bound scans six indexes; with 8 days, page 0 yields indexes 0 to
                // 5.
                for (int i = startIndex; i <= endIndex; i++) {
                    if (i < weather.getDaily().getData().size() - 1) {
                        foreCastList.add(toForecastItem(weather.getDaily().getData().get(i)));
                    }
                }


            } else {
                fillPlaceholders();
            }
        } else {
            fillPlaceholders();
        }

        forecastItems.addAll(foreCastList);
    }

    /**
     * Resets the page and adds six nulls, so every shown row draws dashes.
     */
    private void fillPlaceholders() {
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            forecastItems.add(null);
        }
    }
}
