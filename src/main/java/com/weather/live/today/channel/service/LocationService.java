/*
 * Keeps the device's current location and its address up to date while running as a sticky started
 * service. Each refreshLocation reconnects the Google API client. onConnected then asks for a
 * single high-accuracy fix and schedules a three-minute check that reconnects only while the
 * screen is on. A new fix is stored in lastLocation and sent to FetchAddressIntentService, whose
 * reply reaches AddressResultReceiver. An empty or failed reply falls back to a network geocode
 * handled in onResponse. Either success path saves the address under KEY_OBJECT_ADDRESS,
 * broadcasts and calls notifyLocationChanged, while several failure paths broadcast
 * DETECT_LOCATION false.
 */
package com.weather.live.today.channel.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.UrlBuilder;
import com.weather.live.today.channel.network.WeatherCallback;
import com.weather.live.today.channel.network.WeatherRequestSender;
import com.weather.live.today.channel.utils.PlaceStore;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.widgets.WidgetPreferences;
import com.weather.live.today.channel.models.Event;
import com.weather.live.today.channel.models.GeoPlace;
import com.weather.live.today.channel.models.address.AddressLocation;
import com.weather.live.today.channel.models.address.Components;
import com.weather.live.today.channel.models.address.CurrentLocation;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;


public class LocationService extends Service implements
        Response.ErrorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        WeatherCallback {

    private Context appContext;
    private Handler handler = new Handler();
    /**
     * A single Runnable instance, so removeCallbacks in scheduleIntervalRefresh and onDestroy can
     * find the pending post.
     */
    private Runnable intervalRunnable = this::onIntervalElapsed;
    protected Location lastLocation;
    /**
     * True from fetchAddress until AddressResultReceiver gets a reply; onConnected re-runs the
     * lookup while it is still set.
     */
    protected boolean fetchingAddress = false;
    private AddressResultReceiver addressReceiver;
    private GoogleApiClient apiClient;

    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // The Handler is created on the thread running onCreate, so address results are delivered
        // on that thread.
        addressReceiver = new AddressResultReceiver(new Handler());
        connectApiClient();
        // Paired with unregisterReceiver in onDestroy; the two must stay together.
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With GPS on, a better fix can be had, so the client reconnects; with GPS off, the
            // last fix is kept and only its address is requested again, which does nothing if no
            // fix exists yet.
            if (isGpsEnabled()) {
                refreshLocation();
            } else {
                refetchAddress();
            }
        }
    };

    protected synchronized void connectApiClient() {
        try {
            com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
            // The client is built only when Play services report SUCCESS; otherwise apiClient
            // stays null, refreshLocation has nothing to connect, and no failure is broadcast.
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(appContext);
            if (resultCode == ConnectionResult.SUCCESS) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API);
                apiClient = builder.build();
            }
        } catch (Exception e) {
            // broadcast location service failed
            Intent mIntent = new Intent("com.weather.live.today.channel.live.forecastBROADCAST_LOCATION_SERVICE_ACTION");
            mIntent.putExtra("DETECT_LOCATION", false);
            sendBroadcast(mIntent);
        }
    }

    private void refreshLocation() {
        // Disconnecting first forces a fresh onConnected on each call, and that callback is where
        // the single-update location request is made.
        disconnectApiClient();
        if (apiClient == null) connectApiClient();
        if (apiClient != null) apiClient.connect();
    }

    private void disconnectApiClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up the service is placed in the foreground with a notification before
            // any location work starts.
            startForegroundNotification();
        }
        refreshLocation();
        // START_STICKY lets the system restart the service; the intent is not read, so a restart
        // with a null intent behaves like a normal start.
        return Service.START_STICKY;
    }

    // Start Foreground service with Notification for Android O or greater
    private void startForegroundNotification() {
        // Notification and channel share the id weather_detect_current_location; the channel has
        // no sound, lights, vibration or badge, and creating it again on each start keeps the
        // existing one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "weather_detect_current_location")
                .setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.txt_current_location))
                .setSmallIcon(R.drawable.ic_loacation)
                .setSound(null)
                .setCategory("service");
        NotificationChannel channel = new NotificationChannel(
                "weather_detect_current_location",
                "Weather Detect Current Location Service",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        Objects.requireNonNull((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        // Id 11 keeps this notification separate from the daily weather notification, which uses
        // 1100.
        startForeground(11, builder.build());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        disconnectApiClient();
        if (handler != null) handler.removeCallbacks(intervalRunnable);
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // appContext is set in onCreate; without it no request is made.
        if (appContext == null) {
            return;
        }
        try {
            if (hasLocationPermission(appContext)) {
                // The three-minute check is rescheduled on every connection, and because the old
                // post is removed first only one timer is ever pending.
                scheduleIntervalRefresh();
                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                mLocationRequest.setInterval(180000L);
                mLocationRequest.setFastestInterval(30000L);
                // Only one fix is delivered per connection; later fixes come from the interval
                // check reconnecting the client, so the 180000 and 30000 ms intervals only shape
                // that first fix.
                mLocationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            // A lookup left pending from an earlier fix is retried after reconnecting.
            if (fetchingAddress) fetchAddress();
        } catch (Exception e) {

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int permissionLocation_Coarse = android.support.v4.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionLocation_Fine = android.support.v4.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Both fine and coarse must be granted; coarse alone returns false and no location is
        // requested.
        return permissionLocation_Fine == PackageManager.PERMISSION_GRANTED
                && permissionLocation_Coarse == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects the same client after a suspension.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Disconnects and reports that detection failed; nothing here schedules a retry.
        disconnectApiClient();
        Intent mIntent = new Intent("com.weather.live.today.channel.live.forecastBROADCAST_LOCATION_SERVICE_ACTION");
        mIntent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(mIntent);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            DebugLog.logd("\n----\nlatitude: "
                    + location.getLatitude()
                    + "\nlongitude: "
                    + location.getLongitude()
                    + "\n----");
            lastLocation = location;
            // Each non-null fix replaces lastLocation before the lookup, so the lookup reads the
            // newest fix.
            fetchAddress();
        }
    }

    private void scheduleIntervalRefresh() {
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(intervalRunnable);
        // 180000 ms is three minutes; clearing first leaves at most one pending run.
        handler.postDelayed(intervalRunnable, 180000L);
    }

    private void onIntervalElapsed() {
        boolean isScreenOn = WeatherUtils.isScreenOn(this);
        // With the screen off the check only reschedules itself, so location is polled every three
        // minutes and refreshed only while the screen is on.
        if (isScreenOn) {
            DebugLog.logd("Screen is ON -> update location");
            refreshLocation();
        } else {
            DebugLog.logd("Screen is OFF -> do nothing -> start interval delay");
            scheduleIntervalRefresh();
        }
    }

    private void refetchAddress() {
        if (lastLocation != null) fetchAddress();
    }

    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            // Any exception, including a null LocationManager, reports GPS as off.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) {

        }
        return false;
    }

    private void requestAddressFromLatLng(double latitude, double longitude) {
        try {
            // Without a network nothing is sent and no failure is broadcast, so listeners hear
            // nothing for this attempt.
            if (WeatherUtils.isNetworkAvailable(this)) {
                WeatherRequestSender weatherRequestSender = new WeatherRequestSender();
                weatherRequestSender.sendTypedRequest(UrlBuilder.buildLatLngUrl(latitude, longitude),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this,
                        RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception ignore) {

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastDetectFailed();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onResponse(RequestType requestType, String response, String callerData) {
        // Only a non-empty ADDRESS_DETAILS body is parsed; any other body is dropped without a
        // broadcast.
        if (requestType == RequestType.ADDRESS_DETAILS && response != null && !response.isEmpty()) {
            // Parsing and saving run on a worker scheduler with results delivered to the main
            // thread, keeping JSON work off the UI thread. The fix is read here, on the main thread.
            Location location = lastLocation;
            Observable.create(e -> handleAddressJson(response, location, e))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(LocationService::ignoreValue,
                            this::onAddressError);
        }
    }

    /**
     * Runs on the io scheduler, so the save, notifyLocationChanged and the broadcast below happen
     * off the main thread. A null parse, an empty result list or an exception while saving ends in
     * onError, which onAddressError turns into a failure broadcast.
     */
    private void handleAddressJson(String response, Location location, ObservableEmitter e) throws Exception {
        CurrentLocation currentLocation = parseCurrentLocation(response);
        if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
            try {
                String address = currentLocation.getResults().get(0).getFormatted_address();
                String shortAddress = formatAddress(currentLocation.getResults().get(0));
                // With the full-address setting off, the saved text is the short form built by
                // formatAddress instead of the service's formatted address.
                if (!WeatherUtils.isFullAddress(appContext)) {
                    address = shortAddress;
                }

                // Save Current Location
                Address currentAddress = new Address();
                Geometry geometry =
                        new Geometry(new com.weather.live.today.channel.models.location.Location(location.getLatitude(),
                                location.getLongitude()));
                currentAddress.setFormatted_address(address);
                currentAddress.setGeometry(geometry);
                currentAddress.isCurrentAddress = true;
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", appContext);
                notifyLocationChanged();
                Intent mIntent = new Intent("com.weather.live.today.channel.live.forecastBROADCAST_LOCATION_SERVICE_ACTION");
                sendBroadcast(mIntent);
                // Uses the same four-decimal key as FetchAddressIntentService, so its
                // fallbackLookup can reuse this address when the Geocoder fails.
                DecimalFormat format = new DecimalFormat("#.####");
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = format.format(location.getLatitude());
                geoPlace.longitude = format.format(location.getLongitude());
                geoPlace.full_address_name = address;
                geoPlace.short_address_name = shortAddress;
                PlaceStore.saveGeoPlace(this, geoPlace);
                e.onNext(true);
            } catch (Exception e1) {
                DebugLog.loge(e1);
                e.onError(e1);
            }
        } else {
            e.onError(new NullPointerException(""));
        }
        e.onComplete();
    }

    private void onAddressError(Throwable e) throws Exception {
        broadcastDetectFailed();
    }

    private String formatAddress(AddressLocation addressLocation) {
        // Null input gives an empty string, and so does a list with neither a first-level area nor
        // a country; an exception returns the full formatted address instead.
        if (addressLocation == null) return "";
        try {
            StringBuilder builder = new StringBuilder();
            ArrayList<Components> component = addressLocation.address_components;
            // Builds "Region, Country" in component order; the comma goes only after a name
            // already added, so one without the other gives a single name.
            for (int i = 0; i < component.size(); i++) {
                // For components Hanoi (administrative_area_level_1) then Vietnam (country), the
                // result is "Hanoi, Vietnam".
                if (component.get(i).types.contains("administrative_area_level_1")) {
                    builder.append(component.get(i).long_name);
                }
                if (component.get(i).types.contains("country")) {
                    if (builder.length() > 0) builder.append(", ");
                    builder.append(component.get(i).long_name);
                }
            }
            return builder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return addressLocation.getFormatted_address();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorData) {
        // Only address-request errors count as detection failures.
        if (requestType == RequestType.ADDRESS_DETAILS) broadcastDetectFailed();
    }

    // service broadcast for detect current location failed
    private void broadcastDetectFailed() {
        Intent mIntent = new Intent("com.weather.live.today.channel.live.forecastBROADCAST_LOCATION_SERVICE_ACTION");
        mIntent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(mIntent);
    }

    private CurrentLocation parseCurrentLocation(String response) {
        CurrentLocation currentLocation = null;
        // Parses in two steps, text to JsonObject and then to CurrentLocation; malformed JSON
        // returns null, which handleAddressJson treats as a failure.
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            Type itemType = new TypeToken<CurrentLocation>() {
            }.getType();
            currentLocation = gson.fromJson(jsonObject, itemType);
        } catch (Exception ignore) {

        }
        return currentLocation;
    }

    public void fetchAddress() {
        // The flag is set before starting so that a reconnect can retry the lookup if no reply
        // arrives.
        fetchingAddress = true;
        startAddressService();
    }

    /*Calling address service*/
    protected void startAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.weather.live.today.channel.live.forecast.RECEIVER", addressReceiver);
            intent.putExtra("com.weather.live.today.channel.live.forecast.LOCATION_DATA_EXTRA", lastLocation);
            FetchAddressIntentService.startLookup(appContext, intent);
        } catch (Exception e) {
            // If starting the lookup throws, the network geocode is used for lastLocation instead.
            requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    /* Handles address lookup results*/
    class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared on every reply, success or not, so onConnected will not repeat this lookup.
            fetchingAddress = false;
            String address = resultData.getString("com.weather.live.today.channel.live.forecast.RESULT_DATA_KEY");
            // Without a fix there are no coordinates to save or geocode, so the reply is dropped.
            if (lastLocation != null) {

                if (resultCode == 0) {
                    // Display the address string if not empty
                    if (address != null && !address.isEmpty()) {
                        // Save Current Location
                        Address currentAddress = new Address();
                        currentAddress.setFormatted_address(address);
                        currentAddress.isCurrentAddress = true;
                        currentAddress.setGeometry(new Geometry(new com.weather.live.today.channel.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", appContext);
                        Intent mIntent = new Intent("com.weather.live.today.channel.live.forecastBROADCAST_LOCATION_SERVICE_ACTION");
                        sendBroadcast(mIntent);
                        notifyLocationChanged();
                    } else {
                        // An empty address, which FetchAddressIntentService sends when the short
                        // form is chosen and there are two or fewer address lines, goes to the
                        // network geocode.
                        requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + address);
                    // Code 1 means the Geocoder and the saved-place fallback both failed, so the
                    // network geocode is tried.
                    requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }


    public void notifyLocationChanged() {
        // Widgets are refreshed only when enabled in settings; when called from handleAddressJson
        // this runs on the io thread.
        if (WeatherUtils.isWidgetUpdateEnabled(appContext)) {
            WeatherUtils.updateWidgets(appContext);
        }
        if (WeatherUtils.isOngoingNotificationEnabled(this)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            OngoingNotificationService.start(appContext, new Intent());
        }
        // Subscribers to CURRENT_ADDRESS_CHANGED learn that the saved current address changed.
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);

    }

    /**
     * Discards the onNext value; only the error path needs handling.
     */
    private static void ignoreValue(Object value) throws Exception {
    }
}
