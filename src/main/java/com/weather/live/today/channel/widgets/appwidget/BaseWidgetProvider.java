package com.weather.live.today.channel.widgets.appwidget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.activities.SettingActivity;
import com.weather.live.today.channel.custom.BlurDrawable;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.utils.AutoStartHelper;
import com.weather.live.today.channel.utils.DateFormatter;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.utils.WidgetBackground;
import com.weather.live.today.channel.models.Event;
import com.weather.live.today.channel.models.WindSpeed;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.service.WidgetService;
import com.weather.live.today.channel.widgets.WidgetNavigator;
import com.weather.live.today.channel.widgets.WidgetPreferences;
import com.weather.live.today.channel.widgets.WidgetUpdater;
import com.weather.live.today.channel.widgets.items.WidgetDailyService;
import com.weather.live.today.channel.widgets.items.WidgetHourlyService;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    protected WidgetNavigator navigator;
    protected String temperatureUnit;
    protected String timeFormat;
    protected int addressCount;

    /**
     * These defaults apply until updateTimeFormats runs in onUpdate.
     */
    public BaseWidgetProvider() {
        temperatureUnit = "C";
        timeFormat = "12h";
        addressCount = 0;
    }

    public abstract int getLayoutId(Context context);

    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    public abstract int getRowCount();

    public abstract Class getProviderClass();

    // region onEnabled
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (AutoStartHelper.isRestrictedDevice(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (AutoStartHelper.isRestrictedDevice(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }
    // endregion

    // region Size
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        context = LocaleHelper.applyLocale(context);
        // Each row count keeps its own stored maximum height, so providers with different row
        // counts never overwrite each other's value. Every branch also writes the single
        // full-widget flag, so the most recent resize decides it for all providers.
        int maxHeight = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            // This threshold matches the one in isFullWidgetShown for the same row count. Keep the
            // two in step.
            if (maxHeight >= 100) {
                WidgetUpdater.setLargeResolution(context, true);
            } else {
                WidgetUpdater.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetUpdater.setLargeResolution(context, true);
            } else {
                WidgetUpdater.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetUpdater.setLargeResolution(context, true);
            } else {
                WidgetUpdater.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetUpdater.setLargeResolution(context, true);
            } else {
                WidgetUpdater.setLargeResolution(context, false);
            }
        }
        // Every widget is redrawn, not just the resized one, because the full-widget flag is
        // shared.
        WeatherUtils.updateWidgets(context);

        DebugLog.loge("\n---------------\n"
          + "Row: " + getRowCount() + "\n"
          + "maxHeight: " + maxHeight + "\n"
          + "---------------"
          );

    }

    /**
     * If no size has been stored yet, the default of 1 fails every threshold, so this returns
     * false until the first options change. The Build.MODEL prefix only bypasses the check for one
     * and two rows.
     */
    protected boolean isHeightSufficientForRows(Context context) {
        String model = Build.MODEL;
        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89 || model.startsWith("SM-G950F");
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198 || model.startsWith("SM-G950F");
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417;
        } else {
            return false;
        }
    }

    /**
     * The thresholds rise in the same order for every row count: sufficient height is lowest, then
     * full widget, then forecast list. For two rows that is 198, 224 and 270.
     */
    protected boolean isFullWidgetShown(Context context) {
        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100;
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224;
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468;
        } else {
            return false;
        }
    }

    /**
     * A row count outside 1 to 4 always yields false in all three height checks.
     */
    protected boolean isHeightForForecastList(Context context) {
        if (getRowCount() == 1) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125;
        } else if (getRowCount() == 2) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270;
        } else if (getRowCount() == 3) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415;
        } else if (getRowCount() == 4) {
            return SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560;
        } else {
            return false;
        }
    }
    // endregion

    // region RemoteViews
    protected String getCurrentDate(Context context, String timeZone) {
        // A null zone falls back to the device's default time zone ID.
        if (timeZone == null) {
            timeZone = TimeZone.getDefault().getID();
        }

        return DateFormatter.getCurrentDate(context, timeZone);
    }

    protected String formatWindSpeed(Context context, double windSpeed) {
        StringBuilder sb = new StringBuilder();

        // The stored unit is compared against each WindSpeed name, with Kmh as the default. Any
        // other stored value shows the raw speed, rounded, with the mile label.
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(windSpeed))));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.mphToMs(windSpeed))));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.mphToKnot(windSpeed))));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            sb.append(String.valueOf(Math.round(WeatherUtils.mphToFts(windSpeed))));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_fts));
        } else {
            sb.append(String.valueOf(Math.round(windSpeed)));
            sb.append(" ");
            sb.append(context.getString(R.string.distance_mi));
        }

        // trim removes surrounding whitespace in case the unit label is empty or padded.
        return sb.toString().trim();
    }

    protected int getWeatherIconRes(String type, String icon) {
        int iconRes = WeatherUtils.getWeatherIcon(icon);

        // Any type containing "Humid" replaces the mapped weather icon with the humidity icon.
        if (type.contains("Humid")) {
            iconRes = R.drawable.humidity;
        }
        return iconRes;
    }

    protected void refreshIfStale(Context context, Address address, WeatherEntity weather) {
        // Any missing input means no refresh is requested, and nothing is thrown.
        if (context == null || address == null || weather == null) {
            return;
        }

        String addressId = ApplicationModules.getAddressId(address);

        // Refresh only when allowed, online and the data is at least 30 minutes old
        if (WidgetUpdater.isCallAllowed(addressId) && UtilsLib.isNetworkConnect(context)
                && Math.abs(System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
            requestWeatherRefresh(context, address);
        }
    }

    protected int getBackgroundResource(Context context, String stringId) {
        int bgImageRes = WidgetBackground.getWidgetBackground(stringId);

        // When dark background is enabled it replaces the per-location background for every
        // widget.
        if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            bgImageRes = R.drawable.dark_widget_bg;
        }

        return bgImageRes;
    }

    protected int getTimeZoneOffset(Address address, WeatherEntity weatherEntity) {
        try {
            // Converts the weather offset from hours, as text, to milliseconds. For example "5.5"
            // gives 5.5 * 3,600,000 = 19,800,000. Text that is null or not a number throws, and
            // the method then returns 0.
            int weatherOffsettimeZone = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            int rawOffset;

            if (address.isCurrentAddress) {
                rawOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    int tempRawOffset = rawOffset + TimeZone.getDefault().getDSTSavings();
                    // While daylight time is active, the zone's raw offset plus DST savings wins
                    // whenever it differs from the weather offset. Outside daylight time the
                    // weather offset is returned unchanged.
                    if (weatherOffsettimeZone != tempRawOffset) {
                        return tempRawOffset;
                    }
                }
            } else {
                // For a location other than the current one, the zone comes from the weather
                // data's time zone ID rather than from the device.
                TimeZone localTimeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                rawOffset = localTimeZone.getRawOffset();
                if (localTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    int tempRawOffset = (rawOffset + localTimeZone.getDSTSavings());
                    if (weatherOffsettimeZone != tempRawOffset) {
                        return tempRawOffset;
                    }
                }
            }

            return weatherOffsettimeZone;
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return 0;
    }
    // endregion

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // When widget updates are disabled, nothing is redrawn and super.onUpdate is not called.
        if (!WeatherUtils.isWidgetUpdateEnabled(context)) {
            return;
        }

        context = LocaleHelper.applyLocale(context);
        // addressCount is refreshed on every update, before any widget is drawn, so subclasses see
        // the current count.
        addressCount = ApplicationModules.getAddressList(context).size();

        updateTimeFormats(context);

        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // Each widget is caught separately, so one failing widget does not stop the rest from
            // updating.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    protected void bindWidgetViews(Context context, RemoteViews views, int appWidgetId, Address address) {
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.weather.live.today.channel.live.forecastWIDGET_NEXT");
        PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.weather.live.today.channel.live.forecastWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.weather.live.today.channel.live.forecastWIDGET_REFRESH");
        // These two use the fixed id 11 instead of the widget id, so all widgets share one intent
        // for each of these actions.
        PendingIntent fakePendingIntent = createActionIntent(context, 11, "fake");
        PendingIntent powerSaveModeWarningIntent = createActionIntent(context, 11, "com.weather.live.today.channel.live.forecastWIDGET_POWER_SAVE_MODE_WARNING");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakePendingIntent);
        views.setOnClickPendingIntent(R.id.iv_widget_warning, powerSaveModeWarningIntent);

        PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.weather.live.today.channel.live.forecast.WIDGET_HOURLY_NEXT");
        PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.weather.live.today.channel.live.forecast.WIDGET_DAILY_NEXT");

        // The hourly and daily lists only receive templates here. Each item supplies its own
        // fill-in intent.
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);

        bindCalendarAndAlarmIntents(context, views, appWidgetId);

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // Create a unique pending intent for each widget
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address == null ? null : address.getFormatted_address());
        // This activity's request code is the numeric value of FLAG_UPDATE_CURRENT. Each widget
        // still gets its own PendingIntent only because the action carries the widget id.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent openSettingPendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, openSettingPendingIntent);

        Intent intentMainActivity = new Intent(context, MainActivity.class);
        // The extra's value equals its key. The receiving side can test for presence alone.
        intentMainActivity.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentMainActivity = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intentMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_widget_setting, pendingIntentMainActivity);

        if (WidgetPreferences.isShowSettingOnWidget(context)) {
            views.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }

        if (WeatherUtils.isPowerSaveModeOn(context)) {
            views.setViewVisibility(R.id.iv_widget_warning, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_widget_warning, View.GONE);
        }
    }

    private void bindCalendarAndAlarmIntents(Context context, RemoteViews views, int appWidgetId) {
        PendingIntent openCalendarPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_OPEN_CALENDAR");
        PendingIntent openAlarmPendingIntent = createActionIntent(context, appWidgetId, "WIDGET_OPEN_ALARM");

        views.setOnClickPendingIntent(R.id.tv_widget_date, openCalendarPendingIntent);
        views.setOnClickPendingIntent(R.id.tv_widget_hour, openAlarmPendingIntent);
    }

    // region onReceive
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Broadcasts without extras, which includes system widget broadcasts that carry none, stop
        // here after super has handled them.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        String action = "";
        // -1 remains when no widget id extra is present, and that value is passed on to the
        // handlers below.
        int currentId = -1;

        if (bundle.containsKey("com.weather.live.today.channel.live.forecastWIDGET_ACTION")) {
            action = bundle.getString("com.weather.live.today.channel.live.forecastWIDGET_ACTION", "");
            // String.valueOf turns a stored null into the text "null", so action is never null
            // past this point.
            action = String.valueOf(action);
        }

        if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            currentId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (!action.isEmpty()) {
            DebugLog.loge("[" + currentId + "]: " + action);

            // The navigator is created lazily and kept for as long as this provider instance
            // lives.
            if (navigator == null) {
                navigator = new WidgetNavigator();
            }

            if (action.equals("com.weather.live.today.channel.live.forecastWIDGET_NEXT")) {
                navigator.showNextAddress(context, currentId, getProviderClass());
            }

            if (action.equals("com.weather.live.today.channel.live.forecastWIDGET_PREVIOUS")) {
                navigator.showPreviousAddress(context, currentId, getProviderClass());
            }

            if (action.equals("com.weather.live.today.channel.live.forecastWIDGET_REFRESH")) {
                String addressId = WidgetUpdater.getWidgetAddressId(context, currentId);
                // The address is marked as refreshing before the lookup. This happens even when no
                // matching address is found and no request is sent.
                WidgetUpdater.markCall(addressId);
                DebugLog.loge("address_id: " + addressId);

                Address address = ApplicationModules.getAddressByName(context, addressId);
                if (address != null) {
                    WidgetUpdater.setAddressId(currentId, ApplicationModules.getAddressId(address));
                    requestWeatherRefresh(context, address);
                    // The refresh icon is swapped for its animation right away, before the service
                    // reports back.
                    RemoteViews refreshViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
                    updateRefreshState(context, currentId, refreshViews);
                    // A partial update changes only these two views and keeps the rest of the widget.
                    AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(currentId, refreshViews);
                }
            }

            if (action.equals("com.weather.live.today.channel.live.forecast.WIDGET_HOURLY_NEXT")) {
                // Widget ids are stored as strings in these shared collections.
                WidgetUpdater.hourlyNextIds.add(String.valueOf(currentId));
                WeatherUtils.refreshWidgetList(context, currentId);
            }

            if (action.equals("com.weather.live.today.channel.live.forecast.WIDGET_DAILY_NEXT")) {
                WidgetUpdater.dailyNextIds.add(String.valueOf(currentId));
                WeatherUtils.refreshWidgetList(context, currentId);
            }

            // region Calendar
            if (action.equals("WIDGET_OPEN_CALENDAR")) {
                // When opening the calendar or alarm is turned off, a tap on the date or hour
                // opens this widget's settings instead.
                if (WidgetPreferences.isOpenCalendarWhenClickDate(context)) {
                    WeatherUtils.openCalendar(context);
                } else {
                    openWidgetSettings(context, currentId);
                }
            }
            // endregion

            // region Alarms
            if (action.equals("WIDGET_OPEN_ALARM")) {
                if (WidgetPreferences.isOpenAlarmWhenClickTime(context)) {
                    WeatherUtils.openAlarm(context);
                } else {
                    openWidgetSettings(context, currentId);
                }
            }
            //endregion

            if (action.equals("com.weather.live.today.channel.live.forecastWIDGET_POWER_SAVE_MODE_WARNING")) { //Power Save Mode Warning
                // The locale is applied so that the toast text matches the app language, not the
                // system language.
                Context localContext = LocaleHelper.applyLocale(context);
                WeatherUtils.showToast(localContext, R.string.msg_power_save_mode_is_active);
            }
        }
    }

    private void openWidgetSettings(Context context, int appWidgetId) {
        try {
            String addressId = WidgetUpdater.getWidgetAddressId(context, appWidgetId);
            Intent settingIntent = new Intent(context, SettingActivity.class);
            settingIntent.setAction(String.valueOf(appWidgetId));
            settingIntent.putExtra("KEY_LOCATION_WIDGET", addressId);
            settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // startActivity is called from a broadcast context, which is why
            // FLAG_ACTIVITY_NEW_TASK is among the flags.
            context.startActivity(settingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        // The default zone ID is passed explicitly, so the null fallback in getCurrentDate
        // is not used here.
        remoteViews.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, TimeZone.getDefault().getID()));

        // An empty background ID still lets the dark-background setting override the result.
        int bgImageRes = getBackgroundResource(context, "");
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, bgImageRes);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }


        bindCalendarAndAlarmIntents(context, remoteViews, appWidgetId);

        Intent intent = new Intent(context, SettingActivity.class);
        // Create a unique pending intent for each widget
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;

    }

    public RemoteViews createTransparentEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_empty);
        remoteViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_date, getCurrentDate(context, TimeZone.getDefault().getID()));

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        bindCalendarAndAlarmIntents(context, remoteViews, appWidgetId);

        // bindWidgetViews also sets a click on rl_widget. The assignment below runs after it and
        // replaces that click with one that carries the widget id.
        bindWidgetViews(context, remoteViews, appWidgetId, ApplicationModules.getCurrentAddress(context));

        Intent intent = new Intent(context, SettingActivity.class);
        // Create a unique pending intent for each widget
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(Context context, RemoteViews rv, int appWidgetId) {
        Intent dailyIntent = new Intent(context, WidgetDailyService.class);
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));

        rv.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        // The empty view is a view inside this layout, shown while the list has no rows.
        rv.setEmptyView(R.id.widget_daily_list, R.id.tv_widget_daily_empty);

        // Set up the collection
        Intent hourlyIntent = new Intent(context, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));

        rv.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        rv.setEmptyView(R.id.widget_hourly_list, R.id.tv_widget_hourly_empty);
    }

    protected void setBlurredBackground(Context context, RemoteViews rv, int appWidgetId, float alpha) {
        try {
            GradientDrawable gradientDrawable = createGradientDrawable(context, R.color.dark, R.color.dark);
            // alpha is expected in 0..1 and maps to 0..255. For example 0.5 gives round(127.5) =
            // 128.
            gradientDrawable.setAlpha(Math.round(alpha * 255));

            Bitmap bitmap = BlurDrawable.toBitmap(gradientDrawable);

            Canvas canvas = new Canvas(bitmap);
            BlurDrawable blurDrawable = new BlurDrawable(bitmap);
            // The blur is drawn back onto the same bitmap, so the image view receives the blurred
            // pixels.
            blurDrawable.setRadius(50.0f);
            blurDrawable.draw(canvas);
            rv.setImageViewBitmap(R.id.iv_background_widget, bitmap);

        } catch (Resources.NotFoundException e) {
            DebugLog.loge(e);
        }
    }

    private GradientDrawable createGradientDrawable(Context context, int startColor, int endColor) {
        // Both ends use the same color, which gives a flat fill. The gradient allows the two ends
        // to differ.
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ContextCompat.getColor(context, startColor), ContextCompat.getColor(context, endColor)});
    }

    protected void updateTimeFormats(Context context) {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        // Only the action, which includes the widget id, separates these broadcasts, because the
        // request code is always 0.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.weather.live.today.channel.live.forecastWIDGET_ACTION", action);
        // The widget id is folded into the action because Intent equality ignores extras; with
        // request code 0 and FLAG_UPDATE_CURRENT, two widgets sharing one action would otherwise
        // share one PendingIntent, and the later call would overwrite the earlier one's widget id
        // extra.
        intent.setAction(action + String.valueOf(appWidgetId));

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void requestWeatherRefresh(Context context, Address address) {
        try {
            String addressId = ApplicationModules.getAddressId(address);
            Intent weatherIntent = new Intent(context, WidgetService.class);
            weatherIntent.putExtra("com.weather.live.today.channel.live.forecastWIDGET_REFRESH", "com.weather.live.today.channel.live.forecastWIDGET_REFRESH");
            weatherIntent.putExtra("ADDRESS_ID", addressId);
            DebugLog.loge(addressId);
            // Failures to start the service are logged and swallowed, so callers continue as if
            // the refresh had been requested.
            WidgetService.start(context, weatherIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    protected void updateRefreshState(Context context, int appWidgetId, RemoteViews mViews) {
        // Only the two visibility changes for the refresh icon and its animation are written into
        // the given views.
        if (WidgetUpdater.hasAddressId(appWidgetId)) {
            mViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            mViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            mViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            mViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
    }

}
