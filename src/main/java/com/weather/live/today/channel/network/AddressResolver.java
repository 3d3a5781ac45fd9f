/*
 * Turns a latitude and longitude into a place name. lookupAddress records the coordinates in
 * fields and sends an address request with this object as the callback. The response is parsed on
 * an IO thread and stored twice: as an Address under KEY_OBJECT_ADDRESS in the default preferences
 * and as a GeoPlace through PlaceStore. The GeoPlace then reaches the listener on the main thread,
 * and failures from the request, the parse or empty results end in onGeoPlaceFailed.
 */
package com.weather.live.today.channel.network;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.utility.DataUtils;
import com.utility.DebugLog;
import com.weather.live.today.channel.manager.location.GeoPlaceCallbacks;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.GeoPlace;
import com.weather.live.today.channel.models.address.AddressLocation;
import com.weather.live.today.channel.models.address.Components;
import com.weather.live.today.channel.models.address.CurrentLocation;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.models.location.Location;
import com.weather.live.today.channel.utils.PlaceStore;
import com.weather.live.today.channel.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AddressResolver implements WeatherCallback {

    private final Context context;
    private final GeoPlaceCallbacks.GeoPlaceCallback listener;
    /**
     * These are read again when the response is parsed, so the saved coordinates are those of the
     * most recent lookupAddress call.
     */
    private double latitude;
    private double longitude;


    public AddressResolver(Context context, GeoPlaceCallbacks.GeoPlaceCallback listener){
        this.context = context;
        this.listener = listener;
    }

    public void lookupAddress(double lat, double lng) {
        latitude = lat;
        longitude = lng;

        WeatherRequestSender sender = new WeatherRequestSender();
        String url = UrlBuilder.buildLatLngUrl(lat, lng);
        sender.sendTypedRequest(url, "GET_ADDRESS_FROM_LAT_LNG", true, this,  RequestType.ADDRESS_DETAILS);
    }

    @Override
    public void onResponse(RequestType requestType, String response, String requestObject) {
        resolveAddress(response);
    }

    @SuppressLint("CheckResult")
    private void resolveAddress(final String response) {

        // Parsing and the preference writes run on Schedulers.io(), and listener callbacks arrive
        // on the main thread. The subscription is not kept, so it cannot be disposed.
        Observable.create((ObservableOnSubscribe<GeoPlace>) emitter -> parseAddress(response, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(geoPlace -> notifySuccess(geoPlace), e -> notifyFailure(e));
    }

    private void parseAddress(String response, ObservableEmitter<GeoPlace> emitter) throws Exception {
        final CurrentLocation currentLocation = DataUtils.parserObject(response, CurrentLocation.class);

        // Only the first result is used; a null object or an empty result list emits a
        // NullPointerException that ends in notifyFailure.
        if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
            try {
                final String fullAddress = currentLocation.getResults().get(0).getFormatted_address();
                final String shortAddress = buildAddressText(currentLocation.getResults().get(0));

                // When offline, the short state-and-country text replaces the full formatted
                // address. The short form is stored in short_address_name either way.
                final String address = !WeatherUtils.isNetworkAvailable(context) ? shortAddress : fullAddress;

                Address currentAddress = new Address();
                Geometry geometry = new Geometry(new Location(latitude, longitude));
                currentAddress.setFormatted_address(address);
                currentAddress.setGeometry(geometry);
                currentAddress.isCurrentAddress = true;

                PreferenceHelper.saveObjectSPR( currentAddress, "KEY_OBJECT_ADDRESS", context);

                // Coordinates are cut to at most four decimals with the default locale's
                // separator. For example, 21.028511 becomes "21.0285" and 105.8 stays "105.8".
                DecimalFormat decimalFormat = new DecimalFormat("#.####");

                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = decimalFormat.format(latitude);
                geoPlace.longitude = decimalFormat.format(longitude);
                geoPlace.full_address_name = address;
                geoPlace.short_address_name = shortAddress;

                PlaceStore.saveGeoPlace(context, geoPlace);
                emitter.onNext(geoPlace);
            }
            catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
        }
        else {
            emitter.onError( new NullPointerException(""));
        }
        // After onError the emitter is already terminated, so this call only completes the success
        // path.
        emitter.onComplete();
    }

    private void notifySuccess(GeoPlace geoPlace) throws Exception {
        if (listener != null){
            listener.onGeoPlaceFound(geoPlace);
        }
    }

    private void notifyFailure(Throwable throwable) throws Exception {
        if (listener != null){
            // The throwable is dropped; the listener gets an empty message on this path.
            listener.onGeoPlaceFailed("");
        }
    }

    /**
     * Add short address name
     */
    private String buildAddressText(AddressLocation addressLocation) {
        // A null location gives an empty short name.
        if (addressLocation == null){
            return "";
        }

        try {
            // Appends the state-level name, then ", " plus the country, in the order the
            // components appear. For example, California and United States give "California,
            // United States". Without a state-level entry the text starts with ", ". On an
            // exception the full formatted address is returned instead.
            StringBuilder addressText = new StringBuilder();
            ArrayList<Components> addressComponents = addressLocation.address_components;

            for (int i = 0; i < addressComponents.size(); i++) {

                if (addressComponents.get(i).types.contains("administrative_area_level_1")) {
                    addressText.append(addressComponents.get(i).long_name);
                }

                if (addressComponents.get(i).types.contains("country")) {
                    addressText.append(", ").append(addressComponents.get(i).long_name);
                }
            }
            return addressText.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return addressLocation.getFormatted_address();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        if (listener != null) {
            // A null message becomes empty, so the listener gets a non-null string here as well.
            listener.onGeoPlaceFailed(errorMessage == null ? "" : errorMessage);
        }
    }
}
