package com.weather.live.today.channel.news;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.utility.DebugLog;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherCallback;
import com.weather.live.today.channel.network.WeatherRequester;
import com.weather.live.today.channel.utils.LocaleHelper;
import com.weather.live.today.channel.utils.WeatherUtils;

import java.util.List;

/**
 * Loads today's weather for the current address and shows it in WeatherNewsDialog over other
 * apps. Saved weather is shown at once; when it is older than WeatherRequester's 15 minutes it is
 * fetched again, saved, and the card is updated (or first shown, when nothing was saved).
 * Started by ScreenStateReceiver after screen on or unlock.
 */
public class GetDataNewsService extends JobIntentService implements WeatherCallback {

    /**
     * onHandleWork runs on a work thread, and this handler moves the UI and network steps to the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Address address;
    private WeatherEntity weather;
    private WeatherNewsDialog newsDialog;

    public static void start(Context context, Intent intent) {
        // 151 is the job id; every enqueueWork call for this class must use the same id.
        enqueueWork(context, GetDataNewsService.class, 151, intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapped so that strings in the card follow the app's chosen language.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    /**
     * Runs on the work thread. The dialog and the request need the main thread, so both are
     * posted there; the request reports back through onResponse/onError on the main thread.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // The located address; without one, the first entry of the address list.
        address = ApplicationModules.getCurrentAddress(this);
        if (address == null) {
            List<Address> addressList = ApplicationModules.getAddressList(this);
            // With no current address and an empty list, address stays null and the work ends.
            if (!addressList.isEmpty()) {
                address = addressList.get(0);
            }
        }
        if (address == null) {
            DebugLog.loge("No address for weather news");
            return;
        }
        weather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
        if (weather != null) {
            // The lambda captures this local, because the field is replaced when new weather
            // arrives.
            WeatherEntity saved = weather;
            handler.post(() -> showWeather(saved));
        }
        // Without coordinates or network, only saved weather is shown, or nothing at all.
        if (address.getGeometry() != null && address.getGeometry().getLocation() != null
                && WeatherUtils.isNetworkAvailable(this)) {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // Saved weather younger than 15 minutes is not fetched again; onError gets -101.
            long updatedTime = weather == null ? 0 : weather.getUpdatedTime();
            handler.post(() -> new WeatherRequester(this).getWeatherData(lat, lng, updatedTime));
        }
    }

    /**
     * Main thread. The first call shows the card, if the helper still allows it today (a second
     * screen event may have started this work before the card marked the day as shown); later
     * calls update the card that is showing.
     */
    private void showWeather(WeatherEntity entity) {
        // Set only once a card is showing, so new weather updates that card rather than opening a
        // second one.
        if (newsDialog != null) {
            newsDialog.updateWeather(entity);
            return;
        }
        if (!WeatherNewsHelper.canShowWeatherNews(this)) {
            return;
        }
        // Assigned before show, so a response that arrives next updates this card.
        newsDialog = new WeatherNewsDialog();
        newsDialog.show(this, address, entity, dialogInterface -> onNewsDismissed());
    }

    /**
     * After the card is dismissed, a later response shows a new card only if the helper still
     * allows it.
     */
    private void onNewsDismissed() {
        if (newsDialog != null) {
            newsDialog.unbind();
            newsDialog = null;
        }
    }

    @Override
    public void onResponse(RequestType requestType, String response, String extra) {
        // Other request types are ignored.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity entity = WeatherUtils.parseWeatherEntity(response);
            // An unparseable reply saves nothing and leaves the shown card as it is.
            if (entity != null) {
                weather = entity;
                // address was set in onHandleWork before the request was posted, so it is not null
                // here.
                weather.setAddressFormatted(address.getFormatted_address());
                ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
                showWeather(weather);
            }
        }
    }

    /**
     * Whatever was shown from saved weather stays as it is.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        DebugLog.loge("Weather news request failed: " + errorCode);
    }
}
