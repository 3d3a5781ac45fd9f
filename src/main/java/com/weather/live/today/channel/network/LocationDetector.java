/*
 * Finds the device's approximate location from its IP address in up to two requests.
 * detectLocation needs an API key from the default preferences. If none is stored and none has
 * been requested by this instance, requestApiKey fetches and stores one and then calls
 * detectLocation again. Each request arms a 10-second Handler timeout that cancels it by its queue
 * tag and reports an error, and each response disarms both timeouts. Results and failures reach
 * the WeatherCallback under CURRENT_LOCATION_IP, with code -101 for failures.
 */
package com.weather.live.today.channel.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;
import com.weather.live.today.channel.BaseApplication;
import com.weather.live.today.channel.database.PreferenceHelper;

public class LocationDetector{
    private WeatherCallback listener;
    /**
     * Set once the key request is sent and never cleared, so a later empty key goes straight to
     * the IP lookup instead of asking again.
     */
    private boolean keyRequested = false;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    /**
     * Created with the no-argument Handler, so the constructing thread needs a Looper and the
     * timeouts run on it.
     */
    private Handler handler;
    private static int timeoutMillis = 10 * 1000;
    /**
     * True from the start of either request until its response or timeout.
     */
    private volatile boolean locating = false;
    /**
     * Volatile because callbacks and timeout runnables change them. Each is false only while its
     * own request is outstanding, which is what the matching timeout tests.
     */
    private volatile boolean apiKeyReady = true;
    private volatile boolean networkDone = true;


    public LocationDetector(WeatherCallback listener){
        this.listener = listener;
        handler = new Handler();
    }

    public boolean isLocating(){
        return locating;
    }

    public void detectLocation(Context context) {
        if (context == null){
            return;
        }

        final String key = PreferenceHelper.getApiKeyFindLocation(context);
        // With an empty key on the first call, this returns after starting the key request;
        // requestApiKey re-enters here once a key is stored.
        if (key.isEmpty() && !keyRequested){
            requestApiKey(context);
            return;
        }

        DebugLog.logd("getAddressFromNetwork");

        networkDone = false;
        locating = true;

        WeatherRequestSender sender = new WeatherRequestSender();
        sender.sendRequestWithContext(context, UrlBuilder.buildIpFindUrl(key), "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean isSuccess, Object object) {
                locating = false;
                networkDone = true;
                handler.removeCallbacks(networkTimeoutRunnable);
                handler.removeCallbacks(apiKeyTimeoutRunnable);
                if(isSuccess) {
                    final String body = String.valueOf(object);
                    DebugLog.logd("response: " + body);

                    // A successful body without "country_code" counts as a failed lookup.
                    if (body == null || body.isEmpty() || !body.contains("country_code")) {
                        if (listener != null) {
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    listener.onResponse(requestType, String.valueOf(object), "");
                } else if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        });

        try {
            // Both timeouts are cleared first, so only the one for the request just sent is
            // pending.
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(apiKeyTimeoutRunnable);
            handler.postDelayed(networkTimeoutRunnable, timeoutMillis);
        }
        catch (Exception e){

        }
    }

    private void requestApiKey(final Context context ) {
        keyRequested = true;
        apiKeyReady = false;
        locating = true;
        WeatherRequestSender sender = new WeatherRequestSender();
        sender.sendRequest(UrlBuilder.buildIpUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean isSuccess, Object object) {
                apiKeyReady = true;
                handler.removeCallbacks(networkTimeoutRunnable);
                handler.removeCallbacks(apiKeyTimeoutRunnable);
                if (isSuccess) {
                    final String apiKey = String.valueOf(object);
                    DebugLog.logd("apiKey received");

                    // A body that is empty or reads like error text (containing
                    // "com.android.volley" or "Exception") is not stored as a key.
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        if (listener != null) {
                            locating = false;
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    // Writes only when the key changed.
                    if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                        PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                    }
                    // The stored key is now non-empty, so this second pass goes straight to the IP
                    // lookup.
                    detectLocation(context);
                }
                else {
                    locating = false;
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(apiKeyTimeoutRunnable);
            handler.postDelayed(apiKeyTimeoutRunnable, timeoutMillis);
        }
        catch (Exception e){

        }
    }

    Runnable networkTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the response already arrived.
            if (!networkDone){
                locating = false;
                DebugLog.loge("Cancel get location from network");
                // Drops the pending lookup from the application's shared request queue by the tag
                // it was sent with.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");

                if (listener != null){
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    Runnable apiKeyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!apiKeyReady){
                locating = false;
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");

                if (listener != null){
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };
}
