/*
 * Fetches a link for the more-apps screen on each load call and gives it to the listener, where an
 * empty string stands for no result. A 10-second fallback and the response race through the
 * volatile loading flag. Whichever runs first clears the flag, and the fallback also drops the
 * listener, so a response arriving after it is stored but not delivered.
 */
package com.weather.live.today.channel.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;
import com.weather.live.today.channel.utils.Constants;

import org.json.JSONObject;

public class MoreAppsLoader implements ResponseCallback {
    private final Context context;
    private MoreAppsListener listener;
    private volatile boolean loading = false;
    private Handler handler = new Handler();

    public MoreAppsLoader(Context context, MoreAppsListener listener){
        this.context = context;
        this.listener = listener;
    }

    public void load(){
        if (context == null){
            return;
        }

        loading = true;
        // The posted fallback is never removed; once a response has set loading to false, the
        // fallback does nothing.
        handler.postDelayed(() -> notifyEmptyResult(), 10*1000);
        final String url = "https://play.google.com/store/apps/developer?id=example-developer";
        final WeatherRequestSender sender = new WeatherRequestSender();

        sender.sendRequestWithContext(context, url, "com.weather.live.today.channel.live.forecastMORE_APPS_API", false, this);
    }

    private void notifyEmptyResult(){
        if (loading){
            loading = false;
            if (listener != null){
                listener.onGetMoreAppSuccess("");
                listener = null;
            }
        }
    }

    @Override
    public void onResponse(boolean success, Object response) {
        loading = false;

        if (context == null) {
            return;
        }
        // A failed request or a null payload is delivered as "".
        if (!success || response == null) {
            DebugLog.loge(response);
            if (listener != null) {
                listener.onGetMoreAppSuccess("");
            }
            return;
        }
        try {
            final String jsonResponse = String.valueOf(response);
            final JSONObject json = new JSONObject(jsonResponse);
            // A body that is not JSON or has no "moreapp" field throws here and is delivered as
            // "".
            final String moreApp = json.getString("moreapp");
            DebugLog.loge(moreApp);
            // Stored through Constants before the listener hears of it.
            Constants.saveMoreApp(context, moreApp);
            if (listener != null) {
                listener.onGetMoreAppSuccess(moreApp);
            }
        }
        catch (Exception e) {
            DebugLog.loge(e);
            if (listener != null) {
                listener.onGetMoreAppSuccess("");
            }
        }
    }

    public interface MoreAppsListener {

        void onGetMoreAppSuccess(String url);
    }
}
