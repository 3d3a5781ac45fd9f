/*
 * Requests weather forecasts with a rate limit per kind, one request in flight per kind and a
 * 10-second timeout. getWeatherData and getWeatherDataHourly differ only in their throttle window,
 * and both go through fetchWeather under weatherType. fetchHourlyWeather asks for a forecast at a
 * given time under hourlyType, with its own busy flag and timer. Each request is tagged
 * "GET_WEATHER_DATA" plus its type name, so a timeout cancels only that kind; refusals, bad bodies
 * and timeouts all reach onError with code -101 and an empty message.
 */
package com.weather.live.today.channel.network;

import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.utils.WeatherUtils;

public class WeatherRequester {
    private WeatherCallback listener;
    /**
     * Can be replaced through the second constructor; hourlyType is fixed.
     */
    private RequestType weatherType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyType = RequestType.WEATHER_REQUEST_HOURLY;
    /**
     * Each flag blocks a second request of the same kind until a response or its timeout clears
     * it.
     */
    private boolean requesting = false;
    private boolean requestingHourly = false;
    /**
     * Empty unless setExtra is called, and kept for all later requests.
     */
    private String extra = "";
    /**
     * Created at field initialization with the no-argument Handler, so the object must be built on
     * a thread with a Looper.
     */
    private Handler timeoutHandler = new Handler();
    private Handler hourlyTimeoutHandler = new Handler();

    public WeatherRequester(WeatherCallback listener){
        this.listener = listener;
    }

    public WeatherRequester(RequestType type, WeatherCallback listener){
        this.listener = listener;
        weatherType = type;
    }

    public void setExtra(String extra){
        this.extra = extra;
    }


    public void getWeatherData(final double latitude, final double longitude, long updatedTime){
        DebugLog.loge("getWeatherData");

        final long limitTime = 15 * 60 * 1000;
        // A zero or negative updatedTime skips the check. Otherwise, an update 10 minutes ago
        // gives 600000 ms, which is below 900000, so the call is refused; 20 minutes ago goes
        // ahead.
        if (updatedTime > 0 && System.currentTimeMillis() - updatedTime < limitTime) {
            Log.e(getClass().getSimpleName(),
                    "\nRETURN WHEN request lower 15 minutes:: "

                            + "\nCurrent Time: " + WeatherUtils.formatDate(System.currentTimeMillis(), "HH:mm:ss") +
                            "\nUpdated Time: " + WeatherUtils.formatDate(updatedTime, "HH:mm:ss"));

            if (listener != null) {
                listener.onError(weatherType, -101, "");
            }
            return;
        }
        fetchWeather(latitude, longitude);
    }

    public void getWeatherDataHourly(final double latitude, final double longitude, long updatedTime){
        final long limitTime = 30 * 60 * 1000;
        // Uses a 30-minute window: 20 minutes since the update is refused, 40 minutes goes ahead.
        // Both this error and the fetch use weatherType, not hourlyType.
        if (updatedTime > 0 && System.currentTimeMillis() - updatedTime < limitTime) {
            Log.e(getClass().getSimpleName(),
                    "\nRETURN WHEN request lower 30 minutes:: "

                            + "\nCurrent Time: " + WeatherUtils.formatDate(System.currentTimeMillis(), "HH:mm:ss") +
                            "\nUpdated Time: " + WeatherUtils.formatDate(updatedTime, "HH:mm:ss"));

            if (listener != null) {
                listener.onError(weatherType, -101, "");
            }
            return;
        }
        fetchWeather(latitude, longitude);
    }

    private void fetchWeather(final double latitude, final double longitude) {
        // A second call while one request is outstanding fails at once instead of queuing.
        if (requesting) {
            if (listener != null) {
                listener.onError(weatherType, -101, "");
            }
            return;
        }
        requesting = true;

        WeatherRequestSender sender = new WeatherRequestSender();
        String url = UrlBuilder.buildForecastUrl(latitude, longitude);

        sender.sendRequest(url, "GET_WEATHER_DATA" + weatherType.toString(), true, (success, response) -> handleWeatherResponse(success, response));

        if (timeoutHandler == null){
            timeoutHandler = new Handler();
        }

        // Removing first restarts the 10-second timer for this request instead of stacking timers.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    private void handleWeatherResponse(boolean success, Object weather) {
        // Cleared before validation so a bad body also frees the slot. The still-posted timeout
        // then finds the flag false and does nothing.
        requesting = false;

        if (success) {
            String response = String.valueOf(weather);
            // A body must contain both "timezone" and "hourly" to count as a forecast. extra is
            // passed through as the request object.
            if (!response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                if (listener != null){
                    listener.onResponse(weatherType, response, extra);
                }
                return;
            }
        }

        if (listener != null) {
            listener.onError(weatherType, -101, "");
        }
    }

    public void fetchHourlyWeather(final double latitude, final double longitude, final long time) {
        // Independent of requesting, so a forecast and a timed request can run at the same time.
        if (requestingHourly) {
            if (listener != null) {
                listener.onError(hourlyType, -101, "");
            }
            return;
        }
        requestingHourly = true;

        WeatherRequestSender sender = new WeatherRequestSender();
        String url = UrlBuilder.buildForecastAtTimeUrl(latitude, longitude, time);

        sender.sendRequest(url, "GET_WEATHER_DATA" + hourlyType.toString(), true, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object object) {
                requestingHourly = false;

                if (success) {
                    String response = String.valueOf(object);
                    if (response == null || response.isEmpty() || !response.contains("timezone") || !response.contains("hourly")) {
                        if (listener != null) {
                            listener.onError(hourlyType, -101, "");
                        }
                        return;
                    }
                }
                else if (listener != null){
                    listener.onError(hourlyType, -101, "");
                    return;
                }

                if (listener != null){
                    // The requested time goes back as the request object, so the caller can match
                    // the response to its time.
                    listener.onResponse(hourlyType, String.valueOf(object), String.valueOf(time));
                }
            }
        });

        if (hourlyTimeoutHandler == null){
            hourlyTimeoutHandler = new Handler();
        }

        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable, 10000);
    }

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only if no response cleared the flag within 10 seconds.
            if (requesting) {
                requesting = false;
                DebugLog.loge("Cancel get weather data");
                // Cancels only requests of this kind, by the same tag fetchWeather used.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + weatherType.toString());

                if (listener != null) {
                    listener.onError(weatherType, -101, "");
                }
            }
        }
    };

    Runnable hourlyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Same rule as timeoutRunnable, for the timed request.
            if (requestingHourly) {
                requestingHourly = false;
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyType.toString());

                if (listener != null) {
                    listener.onError(hourlyType, -101, "");
                }
            }
        }
    };
}
