package com.weather.live.today.channel.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.LiveBackgroundRes;
import com.weather.live.today.channel.models.Precipitation;
import com.weather.live.today.channel.models.Pressure;
import com.weather.live.today.channel.models.WindSpeed;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.service.LockScreenService;
import com.weather.live.today.channel.service.OngoingNotificationService;
import com.weather.live.today.channel.widgets.WidgetNavigator;
import com.weather.live.today.channel.widgets.WidgetProvider_4x1;
import com.weather.live.today.channel.widgets.WidgetProvider_4x2;
import com.weather.live.today.channel.widgets.WidgetProvider_4x3;
import com.weather.live.today.channel.widgets.WidgetProvider_4x4;
import com.weather.live.today.channel.widgets.WidgetProvider_5x1;
import com.weather.live.today.channel.widgets.WidgetProvider_5x2;
import com.weather.live.today.channel.widgets.WidgetProvider_5x3;
import com.weather.live.today.channel.widgets.WidgetProvider_5x4;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_4x1;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_4x2;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_4x3;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_4x4;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_5x1;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_5x2;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_5x3;
import com.weather.live.today.channel.widgets.transparent.WidgetTransparentProvider_5x4;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens, services and widgets. Forecast values arrive in US units
 * (temperatures in °F, wind in mph, precipitation in inches, pressure in mbar) and are converted
 * here for display.
 */
public class WeatherUtils {

    /** Request code of the overlay-permission screen; SettingActivity checks the result under it. */
    public static final int REQUEST_OVERLAY_PERMISSION = 1102;

    /** Every home-screen widget provider, for redrawing them all at once. */
    private static final Class[] WIDGET_PROVIDERS = {
            WidgetProvider_4x1.class, WidgetProvider_4x2.class, WidgetProvider_4x3.class, WidgetProvider_4x4.class,
            WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_5x3.class, WidgetProvider_5x4.class,
            WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
            WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x1.class, WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class
    };

    /**
     * There is one loading dialog for the whole app: showLoading replaces it and hideLoading
     * clears it. It holds the activity it was built with until hidden.
     */
    private static MaterialDialog loadingDialog;

    // region Proxy encoding

    /**
     * Encodes a proxy payload: the UTF-8 bytes as URL-safe Base64 without line breaks.
     */
    public static String encode(String text) {
        // NO_WRAP keeps the output on one line, and URL_SAFE uses '-' and '_' so it fits in a URL.
        // Padding '=' is kept.
        return android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes a proxy response body, with or without padding. Returns null when the text is not
     * URL-safe Base64.
     */
    public static String decode(String text) {
        // android.util.Base64 skips characters outside the alphabet, so those are refused here.
        if (text == null || !text.trim().matches("[A-Za-z0-9_-]*={0,2}")) {
            return null;
        }
        try {
            // The trimmed text is decoded, the same text the check accepted. Base64 whose length
            // does not fit its padding throws IllegalArgumentException, caught below.
            byte[] bytes = android.util.Base64.decode(text.trim(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static String urlEncode(String text) {
        try {
            // A null text throws inside encode and comes back unchanged, as null.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    // endregion

    // region Forecast parsing

    /**
     * Parses a forecast reply into a WeatherEntity; null when the text is not a forecast.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        return DataUtils.parserObject(json, WeatherEntity.class);
    }

    // endregion

    // region Unit conversions (the forecast is in US units)

    public static double fahrenheitToCelsius(double fahrenheit) {
        // Example: 50 °F gives (50 − 32) × 5 / 9 = 10 °C.
        return (fahrenheit - 32d) * 5d / 9d;
    }

    public static double mphToKmh(double mph) {
        // One mile is exactly 1.609344 km, so 10 mph gives 16.09 km/h.
        return mph * 1.609344d;
    }

    public static double mphToMs(double mph) {
        // 1 mph is exactly 0.44704 m/s, so 10 mph gives 4.47 m/s.
        return mph * 0.44704d;
    }

    public static double mphToKnot(double mph) {
        // Example: 10 mph gives 8.69 knots.
        return mph * 0.868976d;
    }

    public static double mphToFts(double mph) {
        // 5280 ft per mile over 3600 s per hour, so 10 mph gives 14.67 ft/s.
        return mph * 5280d / 3600d;
    }

    public static double mbarToMmHg(double mbar) {
        // Example: 1013.25 mbar gives 760.0 mmHg.
        return mbar * 0.750062d;
    }

    public static double mbarToInHg(double mbar) {
        // Example: 1013.25 mbar gives 29.92 inHg.
        return mbar * 0.0295300d;
    }

    public static double inchToMm(double inch) {
        // Example: 0.1 in gives 2.54 mm.
        return inch * 25.4d;
    }

    // endregion

    // region Unit settings and labels

    public static boolean isFahrenheit(Context context) {
        // The setting is stored as a string. Anything but "true" (in any case), including a
        // missing value, means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        // Stored as a string as well, so a missing value means the 24-hour clock.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static String getTimePattern(Context context) {
        // hh runs 01–12 with a locale AM/PM marker; HH runs 00–23.
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    /** The labels follow the order of the enums' getList. */
    public static String getWindSpeedLabel(Context context, WindSpeed windSpeed) {
        // Indexing by ordinal needs getList to give its labels in the enum's declaration order.
        // Reordering either side mislabels units.
        return WindSpeed.getList(context).get(windSpeed.ordinal());
    }

    public static String getPressureLabel(Context context, Pressure pressure) {
        return Pressure.getList(context).get(pressure.ordinal());
    }

    public static String getPrecipitationLabel(Context context, Precipitation precipitation) {
        return Precipitation.getList(context).get(precipitation.ordinal());
    }

    /**
     * A wind speed given in mph, in the stored unit (km/h when none is stored) with its label.
     */
    public static String getWindSpeedText(Context context, double mph) {
        // The unit is stored as the enum's toString(). A stored value that matches none of the
        // branches is shown as mph, unconverted.
        String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        double value = mph;
        WindSpeed windSpeed = WindSpeed.Mph;
        if (unit.equals(WindSpeed.Kmh.toString())) {
            value = mphToKmh(mph);
            windSpeed = WindSpeed.Kmh;
        } else if (unit.equals(WindSpeed.Ms.toString())) {
            value = mphToMs(mph);
            windSpeed = WindSpeed.Ms;
        } else if (unit.equals(WindSpeed.Knot.toString())) {
            value = mphToKnot(mph);
            windSpeed = WindSpeed.Knot;
        } else if (unit.equals(WindSpeed.Fts.toString())) {
            value = mphToFts(mph);
            windSpeed = WindSpeed.Fts;
        }
        // Math.round gives a long and rounds halves up, e.g. 16.09 km/h shows as "16".
        return Math.round(value) + " " + getWindSpeedLabel(context, windSpeed);
    }

    /**
     * A pressure given in mbar, in the stored unit (mbar when none is stored) with its label. hPa
     * and mbar are the same number.
     */
    public static String formatPressure(Context context, double mbar) {
        String unit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        double value = mbar;
        Pressure pressure = Pressure.mbar;
        // A stored value that matches none of the branches shows mbar.
        if (unit.equals(Pressure.mmHg.toString())) {
            value = mbarToMmHg(mbar);
            pressure = Pressure.mmHg;
        } else if (unit.equals(Pressure.inHg.toString())) {
            value = mbarToInHg(mbar);
            pressure = Pressure.inHg;
        } else if (unit.equals(Pressure.hPa.toString())) {
            // hPa keeps the mbar number; only the label changes.
            pressure = Pressure.hPa;
        }
        // Rounded to whole units, so an inHg value of 29.92 shows as "30".
        return Math.round(value) + " " + getPressureLabel(context, pressure);
    }

    /**
     * No conversion and no degree sign here; callers convert and append those.
     */
    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    // endregion

    // region Weather texts and icons

    /**
     * The forecast icon name (clear-day, rain, partly-cloudy-night...) as a drawable.
     */
    public static int getWeatherIcon(String icon) {
        // A missing icon name and an unknown one both fall back to cloudy.
        if (icon == null) {
            return R.drawable.ic_weather_cloudy;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            case "hail":
                return R.drawable.ic_weather_hail;
            case "thunderstorm":
                return R.drawable.ic_weather_thunderstorm;
            case "tornado":
                return R.drawable.ic_weather_tornado;
            default:
                return R.drawable.ic_weather_cloudy;
        }
    }

    /**
     * Like getWeatherIcon(icon), except that a summary mentioning "Humid" shows the humidity icon.
     * One size of art ships, so small and large icons are the same drawable.
     */
    public static int getWeatherIcon(String summary, String icon, boolean small) {
        // Case-sensitive, so a lower-case "humid" does not match.
        if (summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return getWeatherIcon(icon);
    }

    /**
     * The forecast summary in the app language when a string summary_<words> exists for it,
     * otherwise the summary as delivered.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null || context == null) {
            return summary;
        }
        // Example: "Partly Cloudy" becomes summary_partly_cloudy. Each run of other characters
        // becomes one underscore, so "Rain (light)" gives summary_rain_light_.
        String name = "summary_" + summary.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
        // getIdentifier returns 0 when no such string exists.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : summary;
    }

    /** The forecast names a precipitation type only when some is expected. */
    public static int getPrecipIcon(String precipType) {
        // Compared constant-first, so a null type gives the no-precipitation icon.
        if ("rain".equals(precipType)) {
            return R.drawable.ic_precip_rain;
        } else if ("snow".equals(precipType)) {
            return R.drawable.ic_precip_snow;
        } else if ("sleet".equals(precipType)) {
            return R.drawable.ic_precip_sleet;
        }
        return R.drawable.ic_precip_none;
    }

    public static String getPrecipTypeName(Context context, String precipType) {
        if ("snow".equals(precipType)) {
            return context.getString(R.string.precip_snow);
        } else if ("sleet".equals(precipType)) {
            return context.getString(R.string.precip_sleet);
        }
        // Any other type, null included, is named rain.
        return context.getString(R.string.precip_rain);
    }

    /** UV index levels: low below 3, moderate below 6, high below 8, very high below 11. */
    public static String getUvIndexLevel(Context context, double uvIndex) {
        // A value of 11 and above is extreme. For example, 2.9 is low and 3.0 is moderate.
        if (uvIndex < 3) {
            return context.getString(R.string.uv_low);
        } else if (uvIndex < 6) {
            return context.getString(R.string.uv_moderate);
        } else if (uvIndex < 8) {
            return context.getString(R.string.uv_high);
        } else if (uvIndex < 11) {
            return context.getString(R.string.uv_very_high);
        }
        return context.getString(R.string.uv_extreme);
    }

    /** The compass point (of eight) the wind blows from, for a bearing in degrees. */
    public static String getWindDirection(double bearing, Context context) {
        int[] names = {R.string.wind_n, R.string.wind_ne, R.string.wind_e, R.string.wind_se,
                R.string.wind_s, R.string.wind_sw, R.string.wind_w, R.string.wind_nw};
        // Brings any bearing, negative or above 360, into [0, 360); e.g. −90 becomes 270.
        double degrees = ((bearing % 360) + 360) % 360;
        // Each point covers 45° centred on it. 200° gives 4.44, which rounds to 4, south. From
        // 337.5° up the result rounds to 8, and % 8 wraps it back to north.
        return context.getString(names[(int) Math.round(degrees / 45d) % 8]);
    }

    /**
     * The lunation (0 new moon, 0.25 first quarter, 0.5 full moon, 0.75 last quarter) as one of
     * eight phases.
     */
    private static int getMoonPhaseIndex(double moonPhase) {
        // The four main phases get narrow bands of ±0.03 around 0, 0.25, 0.5 and 0.75, and the
        // in-between phases fill the rest. The new-moon band wraps past 1.
        if (moonPhase < 0.03 || moonPhase >= 0.97) return 0;
        if (moonPhase < 0.22) return 1;
        if (moonPhase < 0.28) return 2;
        if (moonPhase < 0.47) return 3;
        if (moonPhase < 0.53) return 4;
        if (moonPhase < 0.72) return 5;
        if (moonPhase < 0.78) return 6;
        return 7;
    }

    public static String getMoonPhaseName(double moonPhase, Context context) {
        // Both this array and the icon array must stay in getMoonPhaseIndex order, from 0 new moon
        // to 7 waning crescent.
        int[] names = {R.string.moon_new, R.string.moon_waxing_crescent, R.string.moon_first_quarter,
                R.string.moon_waxing_gibbous, R.string.moon_full, R.string.moon_waning_gibbous,
                R.string.moon_last_quarter, R.string.moon_waning_crescent};
        return context.getString(names[getMoonPhaseIndex(moonPhase)]);
    }

    public static int getMoonPhaseIcon(double moonPhase) {
        int[] icons = {R.drawable.moon_new, R.drawable.moon_waxing_crescent, R.drawable.moon_first_quarter,
                R.drawable.moon_waxing_gibbous, R.drawable.moon_full, R.drawable.moon_waning_gibbous,
                R.drawable.moon_last_quarter, R.drawable.moon_waning_crescent};
        return icons[getMoonPhaseIndex(moonPhase)];
    }

    // endregion

    // region Dates

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String formatDate(long millis, String pattern) {
        return formatDate(millis, null, pattern);
    }

    /**
     * Formats a time in the given zone; a null zone means the device zone.
     */
    public static String formatDate(long millis, String timeZoneId, String pattern) {
        return timeZoneId == null ? UtilsLib.getDateTime(millis, pattern)
                : UtilsLib.getDateTimeByTimezone(millis, timeZoneId, pattern);
    }

    /**
     * The weekday name of a forecast time (in seconds) in the forecast's zone.
     */
    public static String getDayName(long timeSeconds, String timeZoneId, Context context) {
        // Day names follow the app locale from the resources, not the JVM default.
        SimpleDateFormat format = new SimpleDateFormat("EEEE", LocaleHelper.getLocale(context.getResources()));
        format.setTimeZone(timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
        // Forecast times are in seconds, converted to milliseconds here.
        return capitalize(format.format(timeSeconds * 1000L));
    }

    /**
     * The weekday and date of a time in the device zone, the date in the chosen date format.
     */
    public static String getDayText(Context context, long millis) {
        SimpleDateFormat day = new SimpleDateFormat("EEEE", LocaleHelper.getLocale(context.getResources()));
        // Both parts use the device zone, so the weekday and the date describe the same day.
        return capitalize(day.format(millis)) + ", " + DateFormatter.getDateFormat(context, TimeZone.getDefault()).format(millis);
    }

    /**
     * The UTC offset of the forecast's zone in milliseconds, so that the current time there can be
     * formatted with DateFormatter.
     */
    public static int getLocalTime(Address address, WeatherEntity weatherEntity) {
        // The forecast offset is in hours and may be fractional: "5.5" gives 5.5 × 3 600 000 = 19
        // 800 000 ms. A null or non-numeric offset throws.
        return (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
    }

    // endregion

    // region Settings and state

    public static boolean isOngoingNotificationEnabled(Context context) {
        // Stored as a real boolean, unlike the string-stored settings around it.
        return PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
    }

    public static boolean isDailyNotificationEnabled(Context context) {
        // Stored as a string; a missing value means off.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
    }

    public static boolean isUsingCurrentLocation(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
    }

    /** Whether the current location is named by its full address (the default) or a short one. */
    public static boolean isFullAddress(Context context) {
        // Defaults to true, so the full address is shown until the user picks the short one.
        return SharedPreference.getBoolean(context, "KEY_FULL_ADDRESS", true);
    }

    /** The screen-state service is needed while the lock screen is on. */
    public static boolean shouldStartScreenService(Context context) {
        return PreferenceHelper.isLockScreenEnable(context);
    }

    /** After boot the app is set up again only once its first-run settings were saved. */
    public static boolean shouldInitApp(Context context) {
        // Stored as a string; a missing value means the first-run settings were never saved.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", context));
    }

    public static boolean isCurrentPackage(Context context, String packageName) {
        return context.getPackageName().equals(packageName);
    }

    /** Ads that fail to load are tried again with the retry ad units. */
    public static boolean isAdRetryEnabled() {
        return true;
    }

    /** The app ships no background videos, so the home screen uses still backgrounds. */
    public static boolean isLiveBackgroundEnabled() {
        return false;
    }

    /** This build is not the wf2_live_new flavour. */
    public static boolean isWf2LiveNew() {
        return false;
    }

    /** Devices whose heap limit is below 128 MB skip the radar web view. */
    public static boolean isLowEndDevice() {
        // maxMemory is this process's heap limit. A 96 MB limit counts as low-end; 128 MB does
        // not.
        return Runtime.getRuntime().maxMemory() < 128L * 1024 * 1024;
    }

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    /** Whether a location provider (GPS or network) is switched on. */
    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts, so network location alone is enough.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isLocationPermissionGranted(Context context) {
        // Coarse location alone is enough for this check.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the screen is on.
        return manager != null && manager.isInteractive();
    }

    public static boolean isPowerSaveModeOn(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager != null && manager.isPowerSaveMode();
    }

    /** Widgets are not refreshed from the network while power saving is on. */
    public static boolean canRefreshWidget(Context context) {
        // Tied to the same power-save state that PowerSaveModeReceiver reacts to.
        return !isPowerSaveModeOn(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getRunningServices is deprecated. From Android O it returns only the caller's own
        // services, which covers this check.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Only the class name is compared.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOngoingServiceRunning(Context context) {
        return isServiceRunning(context, OngoingNotificationService.class);
    }

    /** Drawing over other apps (the lock screen and the news card) is always allowed below M. */
    public static boolean hasOverlayPermission(Context context) {
        // Below M the permission is granted at install and has no runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Opens the system screen for this app's overlay permission; the result comes back as 1102. */
    public static void requestOverlayPermission(Activity activity) {
        // Below M nothing opens and no result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            try {
                activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            } catch (ActivityNotFoundException e) {
                DebugLog.loge(e);
            }
        }
    }

    // endregion

    // region Widgets and lock screen

    /** Whether any home-screen widget is placed; those are what the background updates refresh. */
    public static boolean isWidgetUpdateEnabled(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class provider : WIDGET_PROVIDERS) {
            // ids may be null or empty for a provider with no placed widget. The first placed
            // widget found ends the search.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) {
                return true;
            }
        }
        return false;
    }

    /** Redraws every placed widget. */
    public static void updateWidgets(Context context) {
        WidgetNavigator navigator = new WidgetNavigator();
        for (Class provider : WIDGET_PROVIDERS) {
            // Every provider is passed, placed or not.
            navigator.updateWidgets(context, provider);
        }
    }

    /** Reloads the hourly and daily lists of one widget. */
    public static void refreshWidgetList(Context context, int widgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each list's RemoteViewsFactory gets onDataSetChanged for this widget only.
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_daily_list);
    }

    public static void hideLockScreen(Context context) {
        // stopService has no effect when the service is not running.
        context.stopService(new Intent(context, LockScreenService.class));
    }

    public static void openCalendar(Context context) {
        // The calendar provider's time URI opens the calendar app at the given moment, here now.
        Uri uri = Uri.parse("content://com.android.calendar/time/" + System.currentTimeMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    public static void openAlarm(Context context) {
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Devices without an app for this action only log.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    // endregion

    // region Views and dialogs

    /** An indeterminate progress dialog with the loading text. */
    public static MaterialDialog createDialog(Activity activity) {
        return new MaterialDialog.Builder(activity)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    public static void showLoading(Activity activity, String message) {
        // Dismisses any earlier dialog first, so at most one loading dialog is tracked.
        hideLoading();
        loadingDialog = createDialog(activity);
        // The message replaces the default loading text.
        loadingDialog.setContent(message);
        loadingDialog.show();
    }

    public static void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // dismiss can throw once the activity's window is gone. The reference is dropped
            // either way.
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        loadingDialog = null;
    }

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void loadImage(Context context, int drawableRes, ImageView imageView) {
        imageView.setImageResource(drawableRes);
    }

    /**
     * The home background for a forecast icon name; DEFAULT_BACKGROUND and ADD_LOCATION_BACKGROUND
     * are the screens without weather.
     */
    public static int getBackgroundResource(String key) {
        // A null key gets the same background as DEFAULT_BACKGROUND.
        if (key == null || key.equals("DEFAULT_BACKGROUND")) {
            return R.drawable.bg1;
        }
        switch (key) {
            case "ADD_LOCATION_BACKGROUND":
                return R.drawable.bg_search_location;
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "rain":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "sleet":
                return R.drawable.bg_sleet;
            case "wind":
                return R.drawable.bg_wind;
            case "fog":
                return R.drawable.bg_fog;
            case "cloudy":
                return R.drawable.bg_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night;
            // Unknown names get bg_default, which differs from the no-weather bg1.
            default:
                return R.drawable.bg_default;
        }
    }

    /**
     * The background video for a forecast icon name (raw resource bg_<icon>) with the colour shown
     * behind it; null when the app has no video for it.
     */
    public static LiveBackgroundRes getLiveBackground(String key, Context context) {
        if (key == null) {
            return null;
        }
        // Example: "partly-cloudy-day" looks up the raw resource bg_partly_cloudy_day; 0 means
        // none exists.
        int video = context.getResources().getIdentifier("bg_" + key.replace('-', '_').toLowerCase(Locale.US), "raw", context.getPackageName());
        if (video == 0) {
            return null;
        }
        // The same backing colour is used for every video.
        return new LiveBackgroundRes(ContextCompat.getColor(context, R.color.color_bg_partly_cloudy_day), video);
    }

    /**
     * Sets the view's width and height to the given percentages of the screen; a negative value
     * leaves that side as it is.
     */
    public static void resizeView(Context context, View view, int widthPercent, int heightPercent) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // A view not yet laid out in a parent may have no params, so wrap_content is the
            // starting point.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (widthPercent >= 0) {
            // Integer percent of the pixel size, rounded down, e.g. 1080 px × 50 / 100 = 540.
            params.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        }
        if (heightPercent >= 0) {
            params.height = context.getResources().getDisplayMetrics().heightPixels * heightPercent / 100;
        }
        view.setLayoutParams(params);
    }

    /** Whether the text does not fit its view and is cut off with an ellipsis. */
    public static boolean isEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        // Before the first layout there is none, and the text counts as not ellipsized.
        if (layout == null) {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getEllipsisCount(i) > 0) {
                return true;
            }
        }
        return false;
    }

    // endregion

    // region Text and lists

    public static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // toUpperCase without a locale uses the JVM default, which LocaleHelper.applyLocale sets
        // to the app language.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Search text without case, accents or surrounding spaces, so that "Đà Nẵng" and "da nang"
     * match.
     */
    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}");

    public static String normalizeSearchText(String text) {
        if (text == null) {
            return "";
        }
        // NFD splits letters from their accents, and removing \p{M} drops the accents: "Nẵng"
        // becomes "Nang".
        String normalized = COMBINING_MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
        // đ and Đ are letters of their own, not d with a mark, so NFD leaves them and they are
        // mapped by hand.
        return normalized.replace('đ', 'd').replace('Đ', 'D').toLowerCase(Locale.US).trim();
    }

    /**
     * The supported language tag (from key_language_support) spoken in a country, e.g. "pt-BR" for
     * "BR"; English when none matches.
     */
    public static String getLanguageByCountry(Context context, String countryCode) {
        String[] tags = context.getResources().getStringArray(R.array.key_language_support);
        // A missing code gives English.
        if (countryCode == null || countryCode.isEmpty()) {
            return "en";
        }
        for (String tag : tags) {
            String[] parts = tag.split("-");
            // First pass: a tag with this region, e.g. "pt-BR" for "BR".
            if (parts.length > 1 && parts[1].equalsIgnoreCase(countryCode)) {
                return tag;
            }
        }
        // Second pass: a supported bare language tag spoken in the country. The first matching
        // locale in getAvailableLocales wins, so a country with several languages gets whichever
        // comes first.
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().equalsIgnoreCase(countryCode)) {
                for (String tag : tags) {
                    if (tag.equalsIgnoreCase(locale.getLanguage())) {
                        return tag;
                    }
                }
            }
        }
        return "en";
    }

    /** A text file from the app's assets; null when it cannot be read. */
    public static String readAssetFile(Context context, String fileName) {
        // try-with-resources closes the asset stream on every path.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole file is read before decoding, so a multi-byte UTF-8 character split across
            // two reads stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /** The cities of one country, in the same "[dev]"/";" format as Famous_Cities (asset Cities_<country>). */
    public static String getCitiesOfCountry(Context context, String country) {
        // Spaces become underscores, so "United States" reads Cities_United_States. A null country
        // throws.
        return readAssetFile(context, "Cities_" + country.trim().replace(' ', '_'));
    }

    // endregion
}
