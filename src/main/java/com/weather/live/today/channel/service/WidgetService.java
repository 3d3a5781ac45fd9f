/*
 * Refreshes the weather for one widget address as a background job and then asks the widgets to
 * redraw. onHandleWork looks up the address named in the intent. refreshAddress chooses between a
 * fresh location fix and the stored coordinates, and fetchWeather either reuses recent cached data
 * or requests hourly data. The response is parsed and saved off the main thread, WidgetUpdater
 * records whether the call succeeded, and finishUpdate ends the job. A shared refreshing flag
 * keeps onHandleWork waiting until finishUpdate clears it or two minutes pass.
 */
package com.weather.live.today.channel.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherCallback;
import com.weather.live.today.channel.network.WeatherRequester;
import com.weather.live.today.channel.utils.ConnectivityHelper;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.weather.WeatherEntity;
import com.weather.live.today.channel.widgets.WidgetUpdater;
import com.weather.live.today.channel.manager.location.LocationCallback;
import com.weather.live.today.channel.manager.location.LocationFetcher;

public class WidgetService extends JobIntentService implements WeatherCallback {
    private WeatherRequester _weatherRequester;
    private Address _address;
    private Context _context;
    private String _addressId = "";
    private Handler _handler = new Handler();

    /**
     * True from refreshAddress until finishUpdate; onHandleWork spins on it, and onResponse drops
     * replies that arrive after it is cleared.
     */
    private volatile boolean refreshing = false;
    /**
     * Set when the work starts; the two-minute timeout in onHandleWork is measured from it.
     */
    private long startTime = 0;

    public static void start(Context context, Intent intent) {
        // 114 is this service's job id; every enqueue for this class must use the same one.
        enqueueWork(context, WidgetService.class, 114, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _context = this;
        _weatherRequester = new WeatherRequester(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent.getExtras() != null) {
            try {
                startTime = System.currentTimeMillis();
                Bundle b = intent.getExtras();
                // Only intents carrying this key start a refresh; any other intent leaves
                // refreshing false, so the wait loop ends immediately.
                if (b.containsKey("com.weather.live.today.channel.live.forecastWIDGET_REFRESH")) {
                    _addressId = b.getString("ADDRESS_ID");
                    _address = ApplicationModules.getAddressByName(_context, _addressId);

                    // getString returns null when the id is missing, and in that case no refresh
                    // starts.
                    if (_addressId != null) {
                        refreshAddress(_address);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Keep the work running until the refresh ends or times out after two minutes
            while (refreshing) {
                // 120000 ms is two minutes; this covers paths that never finish on their own, such
                // as GPS being off in locateAndFetch.
                if (System.currentTimeMillis() - startTime >= 120000) {
                    DebugLog.loge("TIME_OUT");
                    finishUpdate();
                }
            }
        }
    }


    /**
     * Single exit for every path: clears the flag, drops the address id from WidgetUpdater,
     * redraws the widgets and stops the service.
     */
    private void finishUpdate() {
        try {
            DebugLog.loge("Address: " + ApplicationModules.getAddressId(_address));
            refreshing = false;
            WidgetUpdater.removeAddressId(ApplicationModules.getAddressId(_address));
            WeatherUtils.updateWidgets(_context);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshAddress(Address address) {
        // Set before any branch so that the wait loop in onHandleWork holds until one of the
        // finishes runs.
        refreshing = true;
        if (UtilsLib.isNetworkConnect(_context) && address != null) {
            DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());

            if (!WeatherUtils.canRefreshWidget(_context)) {
                finishUpdate();
                return;
            }

            if (address.isCurrentAddress) {
                _handler.post(this::locateAndFetch);
            } else {
                fetchWeather(address);
            }
        } else {
            // Offline, or with no address, the job still ends through finishUpdate after 1.5 s.
            _handler.postDelayed(this::finishUpdate, 1500);
        }
    }

    private void fetchWeather(Address address) {
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(_context, ApplicationModules.getAddressId(address));

        // A coordinate of exactly 0 counts as missing, so such an address ends the refresh without
        // a request.
        if (lat == 0D || lng == 0D) {
            finishUpdate();
            return;
        }

        if (weather != null) {
            // 1800000 ms is 30 minutes: data saved 20 minutes ago is reused and the job finishes
            // after 3 s, while data 40 minutes old triggers a new request.
            if (System.currentTimeMillis() - weather.getUpdatedTime() < 1800000L) {
                _handler.postDelayed(this::finishUpdate, 3000);
                return;
            }
        }

        _weatherRequester.setExtra(address.getFormatted_address());
        _handler.post(() -> requestWeather(lat, lng));
    }

    private void requestWeather(double lat, double lng) {
        _weatherRequester.getWeatherDataHourly(lat, lng, 0);
    }

    private void locateAndFetch() {
        if (ConnectivityHelper.getInstance().isConnected(_context)) {
            if (!WeatherUtils.isGpsEnabled(_context)) {
                // Returns without finishing; refreshing stays true until the two-minute timeout in
                // onHandleWork ends the job.
                return;
            }

            new LocationFetcher(getApplicationContext(), new LocationCallback() {
                @Override
                public void onAddressFound(Address address) {
                    fetchWeather(address);
                }

                @Override
                public void onLocationFailed(String type) {
                    // When location fails, the stored address is used instead; the placeholder
                    // entry has no coordinates, so that ends as a failed refresh.
                    if (_address.getGeometry() != null) {
                        fetchWeather(_address);
                    } else {
                        onRefreshFailed();
                    }
                }
            }).requestLocation(getApplicationContext());
        }
    }

    @SuppressLint("CheckResult")
    private void loadWeatherAsync(String res) {
        // Parsing and saving run on the io scheduler, and the result callbacks run on the Android
        // main thread.
        Observable.create(emitter -> parseWeather(res, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onWeatherSaved, this::onWeatherSaveError);
    }

    private void parseWeather(String res, ObservableEmitter emitter) throws Exception {
        try {
            WeatherEntity weather = WeatherUtils.parseWeatherEntity(res);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                // Saved under the id of the address the job was started for, even when the
                // coordinates came from a fresh location fix.
                ApplicationModules.getInstants().saveWeatherData(_context, ApplicationModules.getAddressId(_address), weather);
                emitter.onNext(true);
            } else {
                emitter.onNext(false);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }

        emitter.onComplete();
    }

    private void onWeatherSaved(Object response) throws Exception {
        // true means the data was saved, so the address's failure mark is cleared; false marks the
        // call as failed. Either way the job ends after one second.
        if ((Boolean) response) {
            WidgetUpdater.clearCall(_addressId);
        } else {
            WidgetUpdater.markCall(_addressId);
        }
        _handler.postDelayed(this::finishUpdate, 1000);
    }

    private void onWeatherSaveError(Throwable throwable) throws Exception {
        WidgetUpdater.markCall(_addressId);
        _handler.postDelayed(this::finishUpdate, 1000);
    }

    private void onRefreshFailed() {
        WidgetUpdater.markCall(_addressId);
        _handler.postDelayed(this::finishUpdate, 1000);
    }

    @Override
    @SuppressLint("CheckResult")
    public void onResponse(RequestType requestType, String response, String extra) {
        DebugLog.loge("\nGet weather data success\n" + extra);

        // Replies that arrive after a timeout or another finish are neither parsed nor saved.
        if (!refreshing) {
            return;
        }

        // Only replies tagged WEATHER_REQUEST are parsed; any other tag leaves the job to end at
        // the timeout.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            loadWeatherAsync(response);
        }
    }

    @Override
    public void onError(RequestType tag, int errorCode, String error) {
        DebugLog.loge("\nTAG: " + tag + "\naddress_id: " + _addressId);
        // Errors mark the call as failed and end the job after one second.
        onRefreshFailed();
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }
}
