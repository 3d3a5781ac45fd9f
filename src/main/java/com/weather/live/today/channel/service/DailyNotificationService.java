/*
 * Posts one weather notification per scheduled hour. onHandleWork acts only under three
 * conditions: the intent names an hour, the clock is in the first five minutes of that hour, and
 * the date-plus-hour key differs from the one stored last. It then records the key and calls
 * refreshWeather. refreshWeather picks the current-location address or the first saved one and
 * shows a notification at once from cached weather. If the cache is missing or at least 15 minutes
 * old, it posts a network request, and onResponse shows the fresh data and caches it under the
 * address id. The fields weather, address and locationName carry state between these steps.
 */
package com.weather.live.today.channel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.MainActivity;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherCallback;
import com.weather.live.today.channel.network.WeatherRequester;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.Currently;
import com.weather.live.today.channel.models.weather.WeatherEntity;

import java.lang.reflect.Type;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DailyNotificationService extends JobIntentService implements Response.ErrorListener, WeatherCallback {

    /**
     * Holds the dd/MM/yyyy date, a space and the requested hour, compared against the value last
     * saved in SharedPreference.
     */
    private String lastNotifiedKey;

    private Handler handler = new Handler();
    private String locationName;

    private WeatherEntity weather;

    private Address address = new Address();

    /**
     * Queues work under job id 131; any exception from enqueueWork is only printed, so callers get
     * no failure signal.
     */
    public static void enqueueNotification(Context context, Intent intent) {
        try {
            enqueueWork(context, DailyNotificationService.class, 131, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the one LocaleHelper returns, so getString calls such as the
        // channel name resolve through it.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.loge("");
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("HOUR_OF_DAY")) {
                int hourOfDay = intent.getExtras().getInt("HOUR_OF_DAY");
                // Hour and minute come from the device clock in the default time zone; at 07:03
                // the hour is 7 and the minute 3, which passes for HOUR_OF_DAY 7, while 07:06
                // fails the five-minute window.
                int currentHourOfDay = Integer.parseInt(formatDate(System.currentTimeMillis(), "HH"));
                int currentMinute = Integer.parseInt(formatDate(System.currentTimeMillis(), "mm"));
                DebugLog.loge("hour: " + hourOfDay);
                DebugLog.loge("currentHour: " + currentHourOfDay);
                DebugLog.loge("currentMinutes: " + currentMinute);
                // The key ties the check to one day and one hour, so a second run in the same
                // window finds it already stored and skips; another hour on the same day gets its
                // own key.
                lastNotifiedKey = formatDate(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hourOfDay;
                if (hourOfDay == currentHourOfDay
                        && (currentMinute <= 5)
                        && !SharedPreference.getString(this, "com.weather.live.today.channel.live.forecast.DAILY_NOTIFICATION_FLAG", "").equals(lastNotifiedKey)) {
                    // The key is stored before the weather work starts, so a refresh that finds no
                    // address or no data still counts as that hour's notification.
                    SharedPreference.setString(this, "com.weather.live.today.channel.live.forecast.DAILY_NOTIFICATION_FLAG", lastNotifiedKey);
                    refreshWeather();
                }
            }
        }
    }

    private String formatDate(long timeMillis, String format) {
        // Formats millis with a Joda pattern in the default time zone; callers pass HH, mm and
        // dd/MM/yyyy, and the hour and minute parses rely on the digit-only output of the first
        // two.
        DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
        fmt.withLocale(Locale.ENGLISH);
        return fmt.print(timeMillis);
    }

    //Show daily Notification
    private void showNotification() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With no weather nothing is posted, so refreshWeather calling this with an empty cache
        // does nothing and onResponse supplies the data later.
        if (weather != null) {
            Currently currently = weather.getCurrently();
            // The stored temperature is treated as Fahrenheit: 68.4 converts to about 20.2 and
            // rounds to 20, giving "20°C (summary)"; with the Fahrenheit preference set to the
            // string true, the raw value rounds to 68 and °F is shown instead.
            double temp = WeatherUtils.fahrenheitToCelsius(currently.getTemperature());
            int celsius = (int) Math.round(temp);
            String summary = WeatherUtils.translateSummary(currently.getSummary(), this);
            String temperatureSummary = celsius + "\u00B0C (" + summary + ")";
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                int fahrenheit = (int) Math.round(currently.getTemperature());
                temperatureSummary = fahrenheit + "\u00B0F (" + summary + ")";
            }
            int iconId = WeatherUtils.getWeatherIcon(currently.getSummary(), currently.getIcon(), true);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, mainActivity, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(locationName)
                    .setContentText(temperatureSummary)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconId);
            // Notification channels exist only from API 26; creating one again with the same id
            // keeps the existing channel, so repeating this on every post adds no duplicates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        "weather_daily_notification",
                        getString(R.string.txt_notification), NotificationManager.IMPORTANCE_HIGH);
                builder.setChannelId("weather_daily_notification");
                assert mNotifyMgr != null;
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setGroup("com.weather.live.today.channel.live.forecast.DailyNotification");
            }

            Notification n = builder.build();
            // Assigning flags leaves only auto-cancel set, so tapping the notification dismisses
            // it.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            assert mNotifyMgr != null;
            // The fixed id 1100 makes each post replace the previous one, and refreshWeather
            // cancels the same id when no address is known.
            mNotifyMgr.notify(1100, n);
        }
    }

    private void refreshWeather() {
        // When following the current location, the address is the one LocationService saves under
        // KEY_OBJECT_ADDRESS after each lookup; otherwise the first entry of the saved address
        // list is used.
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type addressType = new TypeToken<Address>() {
        }.getType();
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        } else if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
            address = Preference.getAddressList(this).get(0);
        }
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }
        // An address without geometry or coordinates is skipped, leaving any earlier notification
        // as it was.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            locationName = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            weather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
            // The cached copy is shown first so something is displayed even when the request below
            // fails or is never sent.
            showNotification();
            if (weather == null ||
                    ((System.currentTimeMillis() - weather.getUpdatedTime()) >= 900000L)) {
                if (WeatherUtils.isNetworkAvailable(this)) {
                    // The handler belongs to the thread that created the service, so the request
                    // is started on that looper rather than on the worker thread running
                    // onHandleWork; lat and lng are captured now.
                    handler.post(() -> requestWeather(lat, lng));
                }
            } else {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            }
        }
    }

    private void requestWeather(double lat, double lng) {
        new WeatherRequester(RequestType.NOTIFI_WEATHER, this).getWeatherData(lat, lng, 0);
    }

    /**
     * Request failures are ignored; a notification shown from cache, if any, stays as it was.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String errorData) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(RequestType requestType, String response, String callerData) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // A null parse posts nothing and is not cached.
            weather = WeatherUtils.parseWeatherEntity(response);
            showNotification();
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                // Caching needs the address chosen in refreshWeather; its id is the key
                // refreshWeather reads, so a run within the next 15 minutes skips the network.
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("");
    }
}
