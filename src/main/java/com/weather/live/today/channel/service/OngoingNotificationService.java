/*
 * Keeps a persistent weather notification for the first saved address up to date as a background
 * job. onHandleWork calls loadLocationWeather, which reads cached weather for that address and
 * draws the notification at once. When the cache is fresh it stops after a short delay; otherwise
 * it posts a network request, and the job thread waits while the shared refreshing flag is true.
 * The request's success or error callbacks clear that flag and redraw, so updateNotification runs
 * both before and after data arrives and shows a refresh animation in between. Responses that
 * parse are written back to the store.
 */
package com.weather.live.today.channel.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.activities.SettingActivity;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherCallback;
import com.weather.live.today.channel.network.WeatherRequester;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.Currently;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.receiver.ClockReceiver;

import java.util.List;

public class OngoingNotificationService extends JobIntentService implements Response.ErrorListener, WeatherCallback {
    /**
     * Channel id registered on Android O and later; changing it creates a separate channel instead
     * of updating the existing one.
     */
    private static final String CHANNEL_ONGOING_NOTIFICATION = "weather_forecast_ongoing_notification";
    /**
     * Last weather shown; null draws the placeholder "--" layout. Each response replaces it,
     * including with null when parsing yields nothing.
     */
    private WeatherEntity weather;
    private Address address = new Address();
    private String addressText;

    /**
     * Set true just before a cache check or network refresh starts; onHandleWork spins until
     * stopRefresh, onResponse or one of the delayed error redraws sets it back to false. Volatile
     * because callbacks write it while the job's worker thread reads it.
     */
    private volatile boolean refreshing = false;
    /**
     * Created with the service object, so posted requests and delayed stops run on the looper of
     * the thread that constructed the service rather than on the job's worker thread.
     */
    private Handler mHandler = new Handler();

    public static void start(Context context, Intent intent) {
        try {
            // 121 is the job id for this service's work queue; every enqueue for this class must
            // use the same id.
            enqueueWork(context, OngoingNotificationService.class, 121, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.loge("");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // loadLocationWeather returns before the network reply arrives; when it returns without
        // setting refreshing (no address, or no coordinates), the loop below exits at once.
        loadLocationWeather();
        // Keep the work running until the refresh has finished
        while (refreshing) {
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("OngoingNotificationService onDestroy");
    }

    public void loadLocationWeather() {
        try {
            // Cleared first so that a failed lookup leaves null and the notification is removed,
            // instead of showing a previous address.
            address = null;
            List<Address> addresses = ApplicationModules.getAddressList(this);
            if (addresses != null && !addresses.isEmpty()) {
                // Only the first stored address is used for the notification.
                address = addresses.get(0);
            }

            if (address == null) {
                NotificationManagerCompat.from(this).cancel(NotificationScheduler.ONGOING_NOTIFICATION_ID);
                return;
            }

            if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                addressText = address.getFormatted_address();

                double lat = address.getGeometry().getLocation().getLat();
                double lon = address.getGeometry().getLocation().getLng();

                // Cached weather keyed by the address id; it is drawn immediately so the
                // notification updates before any network call.
                weather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));

                // Set before drawing so that the first updateNotification already shows the
                // refresh animation.
                refreshing = true;
                if (weather != null) {
                    updateNotification();

                    // 900000 ms is 15 minutes: data saved 10 minutes ago is kept and the job stops
                    // after 1.5 s, while data 20 minutes old falls through to a network request.
                    if (System.currentTimeMillis() - weather.getUpdatedTime() < 900000L) {
                        DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                        mHandler.postDelayed(this::stopRefresh, 1500);
                        return;
                    }
                } else {
                    updateNotification();
                }

                // The request is posted to the handler; its callbacks arrive later on this
                // service, which stays alive because onHandleWork is still waiting on refreshing.
                mHandler.post(() -> requestWeather(lat, lon));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the flag so that onHandleWork can return even when setup throws.
            stopRefresh();
        }
    }

    /**
     * Ends a refresh that needed no network: clears the flag, redraws with the plain refresh
     * button and stops the service.
     */
    private void stopRefresh() {
        refreshing = false;
        updateNotification();
        stopSelf();
    }

    private void requestWeather(double lat, double lon) {
        new WeatherRequester(RequestType.NOTIFI_TEMP_WEATHER, this).getWeatherData(lat, lon, -1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        try {
            // When the user has turned the notification off, it is cancelled and nothing is built,
            // whatever state the refresh is in.
            if (!WeatherUtils.isOngoingNotificationEnabled(this)) {
                NotificationManagerCompat.from(this).cancel(NotificationScheduler.ONGOING_NOTIFICATION_ID);
                return;
            }
            // The locale-wrapped context drives the 12-hour check and the summary translation, so
            // the text follows the app's chosen language.
            Context context = LocaleHelper.applyLocale(this);
            Notification.Builder b = new Notification.Builder(this);
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);


            String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");

            time = WeatherUtils.is12HourFormat(context) ? UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a") : time;

            views.setTextViewText(R.id.tv_time_system, time);
            views.setTextViewText(R.id.tv_address_name, addressText);

            String temperatureText;
            int weatherId;

            if (weather != null) {
                Currently currently = weather.getCurrently();

                int temperature;
                // The preference is stored as a string; anything other than "true" (ignoring
                // case), including a missing value, selects Celsius. The stored temperature is
                // treated as Fahrenheit and is converted only for Celsius.
                boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
                if (fahrenheit) {
                    temperature = (int) Math.round(currently.getTemperature());
                    temperatureText = (temperature + "\u00b0F (" + WeatherUtils.translateSummary(currently.getSummary(), context) + ")");
                } else {
                    temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
                    temperatureText = (temperature + "\u00b0C (" + WeatherUtils.translateSummary(currently.getSummary(), context) + ")");
                }

                // Small icon drawables are named "f<temp>" or "ft<abs temp>" for negative values
                String iconPrefix = "f";
                // Clamps the value to the range of icon drawables: -200 becomes "ft130", -5
                // becomes "ft5", 0 becomes "f0" and 120 becomes "f99".
                if (temperature <= -1) {
                    temperature = -130 <= temperature ? temperature : -130;
                    iconPrefix = "ft";
                } else {
                    temperature = 99 <= temperature ? 99 : temperature;
                }

                String tempName = iconPrefix + Math.abs(temperature);
                int smallIconRes = getResources().getIdentifier(tempName, "drawable", "com.weather.live.today.channel.live.forecast");
                // When the drawable is missing, the method returns without notifying, so the
                // previous notification stays as it was.
                if (smallIconRes == 0) {
                    return;
                }

                weatherId = WeatherUtils.getWeatherIcon(currently.getSummary(), currently.getIcon(), false);

                b.setSmallIcon(smallIconRes);

                views.setTextViewText(R.id.tv_temperature, temperatureText);
                views.setImageViewResource(R.id.iv_large_weather, weatherId);
            } else {
                views.setTextViewText(R.id.tv_temperature, "--");
                views.setImageViewResource(R.id.iv_large_weather, R.drawable.ic_cloudy_min);
                b.setSmallIcon(R.drawable.ic_cloudy_min);
            }


            Intent openSetting = new Intent(this, SettingActivity.class);
            openSetting.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the notification body opens the settings screen.
            PendingIntent contentIntent = PendingIntent.getActivity(this,
                    PendingIntent.FLAG_UPDATE_CURRENT, openSetting,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            b.setContentIntent(contentIntent);

            // The refresh button broadcasts this action to ClockReceiver rather than calling the
            // service directly.
            Intent i = new Intent(this, ClockReceiver.class);
            i.setAction("REFRESH_ONGOING_NOTIFICATION");

            views.setOnClickPendingIntent(R.id.iv_refresh_notification,
                    PendingIntent.getBroadcast(this, PendingIntent.FLAG_UPDATE_CURRENT,
                            i, PendingIntent.FLAG_UPDATE_CURRENT));

            b.setAutoCancel(true);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setContent(views);
            b.setOngoing(true);

            // While a refresh runs, the static refresh button is hidden and the animated one is
            // shown; every path that clears refreshing redraws to swap them back.
            if (refreshing) {
                views.setViewVisibility(R.id.iv_refresh_notification, View.INVISIBLE);
                views.setViewVisibility(R.id.iv_refresh_notification_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_notification, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_notification_animation, View.INVISIBLE);
            }

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert nm != null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONGOING_NOTIFICATION, "Ongoing Notification", importance);
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationChannel.setSound(null, null);
                b.setChannelId(CHANNEL_ONGOING_NOTIFICATION);
                // Called on every redraw; re-creating a channel that already exists with the same
                // id does not reset the importance the user has chosen for it.
                nm.createNotificationChannel(notificationChannel);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                b.setGroup("com.weather.live.today.channel.live.forecast.OngoingNotification");
            }

            Notification notification = b.build();
            // The assignment replaces every flag the builder set, leaving FLAG_NO_CLEAR as the
            // only flag on the built notification.
            notification.flags = Notification.FLAG_NO_CLEAR;

            // Uses the same id as the cancel calls above, so each redraw replaces the one
            // notification.
            nm.notify(NotificationScheduler.ONGOING_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(RequestType tag, String response, String extra) {
        // Cleared first so the job thread can finish; the redraw below then shows the plain
        // refresh button.
        refreshing = false;
        if (tag.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // A null parse result replaces the weather held in memory, so the redraw falls back to
            // the "--" placeholder; only non-null data is stamped and saved.
            weather = WeatherUtils.parseWeatherEntity(response);
            updateNotification();
            if (weather != null) {
                // This timestamp is what the 15-minute freshness check compares against on the
                // next run.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Both error paths wait one second before clearing the flag and redrawing, which keeps the
        // refresh animation visible briefly while the cached weather stays on screen.
        mHandler.postDelayed(this::redrawAfterErrorResponse, 1000);
    }

    private void redrawAfterErrorResponse() {
        refreshing = false;
        updateNotification();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        mHandler.postDelayed(this::redrawAfterError, 1000);
    }

    private void redrawAfterError() {
        refreshing = false;
        updateNotification();
    }
}
