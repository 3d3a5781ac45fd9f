/*
 * Supplies the rows of a widget's hourly forecast list in the same way as DailyViewsFactory does
 * for days. loadItems resolves the widget's address, reads its stored weather, updates the zone
 * offset and copies one page of five hours into forecastItems. getViewAt formats each hour with
 * that offset. It reads the unit and clock format through WeatherUtils for each row instead of
 * caching them. The page advances only when WidgetUpdater.hourlyNextIds holds this widget's id,
 * and it resets on a new address, on running out of hours or when no data is found.
 */
package com.weather.live.today.channel.widgets.items;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.DataHour;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.widgets.WidgetUpdater;
import com.weather.live.today.channel.widgets.WidgetNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the hourly forecast list of one widget, five hours per page, advancing a page each time
 * the widget id is queued in hourlyNextIds.
 */
public class HourlyViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private volatile List<ForecastItem> forecastItems = new ArrayList<>();
    private volatile String addressName = "";
    private volatile String addressId;
    /**
     * Zone offset in milliseconds, passed to DateFormatter.formatTime with each hour; it stays 0
     * until a numeric offset loads.
     */
    private volatile int offset;
    private volatile int appWidgetId;

    private int pageIndex = 0;

    private WidgetNavigator addressFinder;
    private Context context;

    public HourlyViewsFactory(Context context, Intent intent) {
        this.offset = 0;
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.addressId = WidgetUpdater.getWidgetAddressId(this.context, appWidgetId);
        addressFinder = new WidgetNavigator();
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        // Using up the queued id here means one entry advances the page by exactly one.
        if (WidgetUpdater.hourlyNextIds.contains(String.valueOf(appWidgetId))) {
            WidgetUpdater.hourlyNextIds.remove(String.valueOf(appWidgetId));
            pageIndex += 1;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five rows, so a sixth loaded hour is not shown.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);
        if (WidgetUpdater.isLargeResolution(context)) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);
        }
        if (position <= forecastItems.size() - 1) {
            ForecastItem forecastHour = forecastItems.get(position);
            if (forecastHour != null) {
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly,
                        WeatherUtils.getWeatherIcon(forecastHour.summary, forecastHour.icon, true));
                // The unit is read for each row here, unlike the daily list, which caches it on
                // load.
                if (!WeatherUtils.isFahrenheit(context)) {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(forecastHour.temperatureMax))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(forecastHour.temperatureMax)));
                }
                if (WeatherUtils.is12HourFormat(context)) {
                    // "hh:mm a" renders 15:00 as 03:00 PM, and "HH:mm" keeps 15:00.
                    remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatter.formatTime(forecastHour.time, offset, "hh:mm a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatter.formatTime(forecastHour.time, offset, "HH:mm"));
                }
            } else {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                // Hourly rows have a single temperature view, so only three views are reset.
                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }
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
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    private ForecastItem toForecastItem(DataHour dataHour) {
        ForecastItem item = new ForecastItem();
        item.icon = dataHour.getIcon();
        item.summary = dataHour.getSummary();
        item.time = dataHour.getTime() * 1000L;
        // An hour has one temperature, so it is stored as both the low and the high; rows read
        // only the high.
        item.temperatureMin = dataHour.getTemperature();
        item.temperatureMax = dataHour.getTemperature();
        return item;
    }

    private void loadItems() {
        WeatherEntity weather;
        int addressPosition = WidgetUpdater.getWidgetAddressPosition(context, appWidgetId);
        Address address = addressFinder.selectAddressAt(context, addressPosition, appWidgetId);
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
                try {
                    // A fractional hour value such as "5.5" becomes 5.5 × 3,600,000 = 19,800,000
                    // ms.
                    float offset = Float.parseFloat(weather.getOffset());
                    this.offset = (int) (offset * 60.0F * 60.0F * 1000.0F);
                } catch (NumberFormatException e) {
                    // keep the previous offset
                }
                addressName = address.getFormatted_address();
                // With 48 hours, page 10 would start at 50, which is 48 or more, so it resets to 0
                // and pages run from 0 to 9.
                if ((pageIndex - 1) * 5 >= weather.getHourly().getData().size()
                        || pageIndex * 5 >= weather.getHourly().getData().size()) {
                    pageIndex = 0;
                }
                int startIndex = pageIndex * 5;
                int endIndex = (pageIndex + 1) * 5;
                // On the last page shift the start back so the page stays filled
                if (endIndex >= weather.getHourly().getData().size()) {
                    // On the last page the start moves back so that page stays filled, e.g. 48
                    // hours on page 9 start at 45 - (50 - 47) = 42, and never below 0; the last
                    // entry is always excluded by the check below.
                    startIndex = Math.max(0, startIndex - (endIndex - (weather.getHourly().getData().size() - 1)));
                }
                // The inclusive bound scans six indexes; the check drops index size - 1 and
                // anything past it.
                for (int i = startIndex; i <= endIndex; i++) {
                    if (i < weather.getHourly().getData().size() - 1) {
                        foreCastList.add(toForecastItem(weather.getHourly().getData().get(i)));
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
     * Resets the page and adds six nulls so the shown rows draw dashes.
     */
    private void fillPlaceholders() {
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            forecastItems.add(null);
        }
    }
}
