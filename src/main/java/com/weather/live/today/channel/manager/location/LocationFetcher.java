/*
 * Finds the device's current address and hands it to a LocationCallback. requestLocation picks one
 * of three paths: with location permission and GPS on, it subscribes to high-accuracy RxLocation
 * updates under a 15-second handler timeout; failing that, it reuses the last fix if one exists;
 * otherwise it asks LocationDetector for a network location. A fix becomes an address either from
 * PlaceStore or by reverse geocoding through AddressResolver, which answers through the
 * GeoPlaceCallback methods. deliverAddress cancels the timeout and clears the locating flag before
 * reporting success or failure.
 */
package com.weather.live.today.channel.manager.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.location.LocationRequest;
import com.patloew.rxlocation.RxLocation;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.GeoPlace;
import com.weather.live.today.channel.models.LocationNetwork;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.network.AddressResolver;
import com.weather.live.today.channel.network.LocationDetector;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.WeatherCallback;
import com.weather.live.today.channel.utils.PlaceStore;
import com.weather.live.today.channel.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LocationFetcher implements GeoPlaceCallbacks.GeoPlaceCallback {
    private final Context appContext;
    /**
     * Set true only on the GPS path and cleared in deliverAddress; while it is true,
     * requestLocation returns at once.
     */
    private volatile boolean locating = false;
    private LocationCallback callback;
    private Handler handler;
    /**
     * One shared instance, so that handler.removeCallbacks can find and cancel the runnable that
     * postDelayed queued.
     */
    private Runnable timeoutRunnable = () -> onTimeout();
    /**
     * Most recent GPS fix, kept so that a later request made without GPS or permission can still
     * be resolved.
     */
    private Location lastLocation;
    /**
     * Disposed after the first fix, an error or a timeout, so only one update is taken even though
     * the request asks for one every 5 seconds.
     */
    private Disposable locationDisposable;

    public LocationFetcher(Context context, LocationCallback callback) {
        this.appContext = context;
        this.callback = callback;
        // A Handler built without a Looper binds to the calling thread's looper, so the
        // constructor must run on a thread that has one.
        handler = new Handler();
    }

    public boolean isLocating() {
        return locating;
    }

    public void requestLocation(Context context) {
        if (locating) {
            return;
        }
        DebugLog.logd("");

        if (RuntimePermissions.checkAccessLocationPermission(context) && WeatherUtils.isGpsEnabled(context)) {
            // The 15000 ms handler timeout matches the 15-second RxLocation default timeout set
            // just below.
            startTimeout();
            locating = true;
            RxLocation locationProvider = new RxLocation(context);
            locationProvider.setDefaultTimeout(15, TimeUnit.SECONDS);

            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5000);

            // Disposes any earlier subscription so that two update streams never report into the
            // same fetcher.
            if (locationDisposable != null) {
                locationDisposable.dispose();
                locationDisposable = null;
            }

            // Updates are fetched on the io scheduler but observed on the main thread, where the
            // handler and the callbacks run.
            locationDisposable = locationProvider.location()
                    .updates(locationRequest)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(location -> onLocationReceived(context, location),
                            throwable -> onLocationError(throwable));
        } else if (lastLocation != null) {
            resolveAddressFromLastLocation();
        } else {
            fallbackToNetworkLocation(context);
        }
    }

    /**
     * Handles the first update only: it disposes the stream and cancels the timeout after starting
     * resolution, which may finish asynchronously through reverse geocoding.
     */
    private void onLocationReceived(Context context, Location location) throws Exception {
        if (location != null) {
            lastLocation = location;
            resolveAddressFromLastLocation();
        } else {
            fallbackToNetworkLocation(context);
        }

        locationDisposable.dispose();
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Disposes the stream, then reports failure through deliverAddress, which also cancels the
     * timeout.
     */
    private void onLocationError(Throwable throwable) throws Exception {
        locationDisposable.dispose();

        deliverAddress(null, false);
    }

    private void fallbackToNetworkLocation(final Context context) {
        LocationDetector detector = new LocationDetector(new WeatherCallback() {
            @Override
            public void onResponse(RequestType type, String json, String requestIdentifier) {
                // LocationDetector reports a response with no country_code through onError, so
                // one reaching here has it.
                if (!TextUtils.isEmpty(json) && json.contains("country_code")) {
                    LocationNetwork locationNetwork = DataUtils.parserObject(json, LocationNetwork.class);
                    // Reuses the stored current address so its other fields survive; a fresh one
                    // is marked as the current address.
                    Address currentAddress = ApplicationModules.getCurrentAddress(context);
                    if (currentAddress == null) {
                        currentAddress = new Address();
                        currentAddress.isCurrentAddress = true;
                    }

                    // If parsing left locationNetwork null, getCity throws, and the catch falls
                    // back to the txt_current_location label when no formatted address exists yet.
                    try {
                        currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                        currentAddress.setGeometry(new Geometry(new com.weather.live.today.channel.models.location.Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));

                        // This flag is set only when both the name and the coordinates were
                        // written without an exception.
                        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
                    } catch (Exception ex) {
                        if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                            currentAddress.setFormatted_address(context.getString(R.string.txt_current_location));
                        }
                    }
                    // The address is saved on both the success path and the catch path.
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);

                    // Delivered directly rather than through deliverAddress, so the locating flag
                    // and the timeout are left as they were.
                    if (callback != null) {
                        callback.onAddressFound(currentAddress);
                    }
                }
            }

            @Override
            public void onError(RequestType type, int errorStatus, String errorMessage) {
                deliverAddress(null, false);
            }
        });

        detector.detectLocation(context);
    }

    /**
     * Resolves lastLocation to an address, using a cached PlaceStore entry when one exists and
     * reverse geocoding otherwise.
     */
    private void resolveAddressFromLastLocation() {
        if (lastLocation != null) {
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            decimalFormat.applyPattern("#.####");
            // The lookup key is the full String.valueOf text of each coordinate, for example
            // "10.123456789", not a rounded value.
            GeoPlace place = PlaceStore.getGeoPlace(appContext, String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
            if (place != null) {
                Geometry geometry = new Geometry(new com.weather.live.today.channel.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                Address address = ApplicationModules.getCurrentAddress(appContext);
                address.setGeometry(geometry);
                // With GPS off the short place name is stored; with GPS on the full name is
                // stored. Both branches save the address and then report success.
                if (!WeatherUtils.isGpsEnabled(appContext)) {
                    address.setFormatted_address(place.short_address_name);
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);

                    deliverAddress(address, true);
                } else {
                    address.setFormatted_address(place.full_address_name);
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);

                    deliverAddress(address, true);
                }
            } else {
                // The answer arrives later through onGeoPlaceFound or onGeoPlaceFailed, because
                // this object is passed to AddressResolver as the callback.
                reverseGeocode(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
    }

    /**
     * Ignores the place argument and delivers the current address read back from
     * ApplicationModules.
     */
    @Override
    public void onGeoPlaceFound(GeoPlace place) {
        Address address = ApplicationModules.getCurrentAddress(appContext);
        deliverAddress(address, true);
    }

    @Override
    public void onGeoPlaceFailed(String reason) {
        deliverAddress(null, false);
    }

    private void reverseGeocode(double lat, double lng) {
        DebugLog.loge("getAddressFromLatLng");
        AddressResolver resolver = new AddressResolver(appContext, this);
        resolver.lookupAddress(lat, lng);
    }

    /**
     * Common exit for the GPS and geocoding paths. It cancels the timeout and clears the locating
     * flag before notifying the callback, and any exception the callback throws is logged rather
     * than rethrown.
     */
    private void deliverAddress(Address address, boolean success) {
        try {
            handler.removeCallbacks(timeoutRunnable);
            locating = false;
            if (callback != null) {
                if (success) {
                    callback.onAddressFound(address);
                } else {
                    callback.onLocationFailed(appContext.getString(R.string.lbl_location_not_found));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Removing any pending runnable before posting keeps a single timeout queued, due 15000 ms
     * from the latest start.
     */
    private void startTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        DebugLog.logd("Start timeout");
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 15000);
    }

    private void onTimeout() {
        DebugLog.logd("End timeout");
        DebugLog.logd("Disposable: " + locationDisposable.isDisposed());
        // Acts only while a GPS request is still running, so a timeout that fires after delivery
        // does nothing.
        if (locating) {
            if (locationDisposable != null) {
                locationDisposable.dispose();
                deliverAddress(null, false);
            }
        }
    }
}
