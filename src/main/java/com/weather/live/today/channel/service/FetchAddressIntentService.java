/*
 * Reverse-geocodes the Location passed in the intent and sends the address text back through the
 * ResultReceiver the intent also carries. It returns code 0 with the text or code 1 with "No
 * address found". A Geocoder hit is joined into full and short forms, one of which is chosen by
 * the full-address setting. Both forms are saved with PlaceStore, keyed by the coordinates rounded
 * to four decimals. When the Geocoder gives nothing or throws, fallbackLookup answers from a place
 * saved earlier.
 */
package com.weather.live.today.channel.service;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.weather.live.today.channel.utils.PlaceStore;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends JobIntentService {

    protected ResultReceiver resultReceiver;

    public static void startLookup(Context context, Intent intent) {
        try {
            // Job id 141 keeps this work apart from the other JobIntentService queues; enqueue
            // failures are only printed.
            enqueueWork(context, FetchAddressIntentService.class, 141, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            Location location = intent.getParcelableExtra("com.weather.live.today.channel.live.forecast.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.weather.live.today.channel.live.forecast.RECEIVER");
                List<Address> addresses = null;
                try {
                    // Only one result is requested; I/O errors and out-of-range coordinates leave
                    // addresses null, which routes to fallbackLookup.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException | IllegalArgumentException ex) {

                }
                // Four-decimal rounding, e.g. 21.028511 to "21.0285", forms the storage key, and
                // fallbackLookup must use the same pattern to find what is saved here.
                DecimalFormat format = new DecimalFormat("#.####");
                if (addresses != null && !addresses.isEmpty() && addresses.size() != 0) {
                    Address address = addresses.get(0);
                    ArrayList<String> fullAddress = new ArrayList<>();
                    ArrayList<String> shortAddress = new ArrayList<>();
                    try {
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            fullAddress.add(address.getAddressLine(i));
                        }
                    } catch (Exception ignore) {

                    }
                    // The short form is the last two address lines, so lines A, B, C give "B, C";
                    // with two or fewer lines it stays empty and an empty string is delivered,
                    // which LocationService answers with a network lookup.
                    if (fullAddress.size() > 2) {
                        shortAddress.add(fullAddress.get(fullAddress.size() - 2));
                        shortAddress.add(fullAddress.get(fullAddress.size() - 1));
                    }
                    String full = TextUtils.join(", ", fullAddress);
                    String shortText = TextUtils.join(", ", shortAddress);
                    if (!WeatherUtils.isFullAddress(this)) {
                        deliverResult(0, shortText);
                    } else
                        deliverResult(0, full);
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = format.format(location.getLatitude());
                    geoPlace.longitude = format.format(location.getLongitude());
                    geoPlace.full_address_name = full;
                    geoPlace.short_address_name = shortText;
                    PlaceStore.saveGeoPlace(this, geoPlace);
                } else {
                    fallbackLookup(location);
                }
            } catch (Exception e) {
                fallbackLookup(location);
            }
        } catch (Exception ignore) {
            // Reached when fallbackLookup itself throws; a missing location extra, for example,
            // causes a NullPointerException on both the main and fallback paths and ends here.
            deliverResult(1, "No address found");
        }
    }

    private void fallbackLookup(Location location) {
        DecimalFormat format = new DecimalFormat("#.####");
        // Finds a place saved by an earlier success, here or in LocationService, using the same
        // rounded coordinates.
        GeoPlace geoPlace = PlaceStore.getGeoPlace(this, format.format(location.getLatitude()), format.format(location.getLongitude()));
        if (geoPlace != null) {
            if (!WeatherUtils.isFullAddress(this)) {
                deliverResult(0, geoPlace.short_address_name);
            } else
                deliverResult(0, geoPlace.full_address_name);
        } else {
            deliverResult(1, "No address found");
        }
    }

    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.weather.live.today.channel.live.forecast.RESULT_DATA_KEY", message);
        // Code 0 means the message is an address and 1 a failure text; the receiver is the one
        // read from the intent in onHandleWork.
        resultReceiver.send(resultCode, bundle);
    }
}
