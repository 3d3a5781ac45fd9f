/*
 * Caches reverse-geocoded places and seeds the city tables. Geo places are kept as one JSON object
 * in the GEO_PLACES shared preference, keyed by "latitude,longitude". They are written through
 * Gson on a background scheduler and read back synchronously. City lists arrive as one text blob
 * of "[dev]"-separated records, which are parsed into FamousCity or LocalCity rows and passed to
 * ApplicationModules on the io scheduler. The background jobs log their errors, and their result
 * handlers are empty, so callers are not told when the work finishes.
 */
package com.weather.live.today.channel.utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.models.FamousCity;
import com.weather.live.today.channel.models.GeoPlace;
import com.weather.live.today.channel.models.LocalCity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaceStore {
    public static void saveGeoPlace(Context context, GeoPlace place) {
        // Runs the save on the scheduler from Schedulers.io() and delivers the result on
        // AndroidSchedulers.mainThread(); the result handler does nothing, so callers get no signal when the
        // write lands. Errors are only logged.
        Observable.create(
                emitter -> saveGeoPlaceInBackground(context, place, emitter)
        ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                success -> onGeoPlaceSaved(success), DebugLog::loge
        );
    }

    private static void onGeoPlaceSaved(Object success) throws Exception {

    }

    /**
     * Reads the whole GEO_PLACES object, adds at most one entry and writes the whole object back.
     */
    private static void saveGeoPlaceInBackground(Context context, GeoPlace place, ObservableEmitter emitter) throws Exception {
        String jsonTxt = SharedPreference.getString(context, "GEO_PLACES", "{}");
        try {
            JSONObject json = new JSONObject(jsonTxt);
            // Places are stored keyed by "latitude,longitude"
            StringBuilder complex = new StringBuilder();
            // The key uses Java's double-to-string form, e.g. latitude 10.5 and longitude -3.0
            // give "10.5,-3.0".
            complex.append(place.latitude);
            complex.append(",");
            complex.append(place.longitude);
            // An existing entry for the same coordinates is kept, so the first place saved for a
            // key wins and later saves change nothing.
            if (!json.has(complex.toString().trim())) {
                JSONObject mPlace = new JSONObject(new Gson().toJson(place));
                DebugLog.loge("Save Place:\n" + mPlace.toString());
                json.put(complex.toString().trim(), mPlace);
                SharedPreference.setString(context, "GEO_PLACES", json.toString());
            }
            // true is emitted whether or not a new entry was written.
            emitter.onNext(true);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }
        // After onError the create emitter is already terminated, so RxJava ignores this
        // onComplete.
        emitter.onComplete();
    }

    /**
     * Looks up the exact text "lat,lng", so the strings must match the saved double form: "10.5"
     * finds a place saved with 10.5, but "10.50" does not. Returns null when the entry is absent
     * or the stored JSON cannot be parsed.
     */
    public static GeoPlace getGeoPlace(Context context, String lat, String lng) {
        GeoPlace result = null;
        StringBuilder complex = new StringBuilder();
        String jsonTxt = SharedPreference.getString(context, "GEO_PLACES", "{}");
        complex.append(lat);
        complex.append(",");
        complex.append(lng);
        try {
            JSONObject json = new JSONObject(jsonTxt);
            if (json.has(complex.toString().trim())) {
                JSONObject mPlace = json.getJSONObject(complex.toString().trim());
                Type type = new TypeToken<GeoPlace>() {
                }.getType();
                result = new Gson().fromJson(String.valueOf(mPlace), type);
                DebugLog.loge("Get Place:\n" + mPlace);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return result;
    }

    /**
     * Loads local cities only when the country is listed in CountryLists.LOCAL_CITY_COUNTRIES
     * (case-insensitive) and the table is still empty, so existing rows are never replaced.
     */
    public static void initLocalCities(Context context, String country) {
        try {
            if (context == null || country == null || country.isEmpty())
                return;
            for (int i = 0; i < CountryLists.LOCAL_CITY_COUNTRIES.length; i++) {
                if (CountryLists.LOCAL_CITY_COUNTRIES[i].equalsIgnoreCase(country)) {
                    // insertLocalCities only schedules the work, so this method returns before any
                    // rows are inserted.
                    List<LocalCity> local = ApplicationModules.getInstants().getLocalCities(context);
                    if (local == null || local.isEmpty()) {
                        String array = WeatherUtils.getCitiesOfCountry(context, country);
                        insertLocalCities(context, array);
                    }
                    // Stops at the first matching country entry.
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Schedules parsing and insertion of famous cities on the io scheduler; the job holds the
     * context until it runs.
     */
    public static void insertFamousCities(Context context, String array) {
        Observable.create(
                emitter -> insertFamousCitiesInBackground(array, context, emitter)
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        success -> onFamousCitiesSaved(success), DebugLog::loge
                );

    }

    private static void onFamousCitiesSaved(Object success) throws Exception {

    }

    private static void insertFamousCitiesInBackground(String array, Context context, ObservableEmitter emitter) throws Exception {
        try {
            DebugLog.logd("insertFamousCities: \n" + array);
            // A null context, or a null or empty blob, inserts nothing but still emits true.
            if (context != null && array != null && !array.isEmpty()) {
                // Records are separated by "[dev]", fields by ';' (1: country, 2: city, 3: latitude, 4: longitude)
                String[] lines = array.split("\\[dev\\]");
                List<FamousCity> places = new ArrayList<>();
                for (int i = 0; i < lines.length; i++) {
                    try {
                        // Field 0 of each record is not read.
                        String[] city = lines[i].split("\\;");
                        // Quotes are stripped from every field, so "\"Paris\"" becomes Paris.
                        String country = city[1].replaceAll("\"", "");
                        String city_name = city[2].replaceAll("\"", "");
                        String address = city_name + ", " + country;
                        // A field that does not parse as a number skips only this record. Other
                        // exceptions, such as a record with fewer than five fields, leave the loop
                        // for the outer catch, and nothing is inserted.
                        double latitude = Double.parseDouble(city[3].replaceAll("\"", ""));
                        double longitude = Double.parseDouble(city[4].replaceAll("\"", ""));
                        // Records whose city and country are equal, e.g. "Monaco;Monaco", get the
                        // address "Monaco" instead of "Monaco, Monaco".
                        if (city_name.equals(country))
                            address = country;
                        FamousCity place = new FamousCity();
                        place.address_name = address;
                        // The full address, not the city name alone, is normalized for search.
                        place.search_name = WeatherUtils.normalizeSearchText(address);
                        place.city_name = city_name;
                        place.country_name = country;
                        place.latitude = latitude;
                        place.longitude = longitude;
                        places.add(place);
                    } catch (NumberFormatException e) {
                        DebugLog.loge(e);
                    }
                }

                // All parsed rows go to the database in one call, after the whole blob has been
                // parsed.
                ApplicationModules.getInstants().insertFamousCity(context, places);
            }
            emitter.onNext(true);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    public static void insertLocalCities(Context context, String array) {
        Observable.create(
                emitter -> insertLocalCitiesInBackground(context, array, emitter)
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        success -> onLocalCitiesSaved(success), DebugLog::loge
                );

    }

    private static void onLocalCitiesSaved(Object success) throws Exception {

    }

    /**
     * Parses the same record format as the famous-city job, but always uses "city, country" as the
     * address, even when the two parts are equal.
     */
    private static void insertLocalCitiesInBackground(Context context, String array, ObservableEmitter emitter) throws Exception {
        try {
            if (context != null && array != null && !array.isEmpty()) {
                String[] lines = array.split("\\[dev\\]");
                List<LocalCity> places = new ArrayList<>();
                for (int i = 0; i < lines.length; i++) {
                    try {
                        String[] city = lines[i].split("\\;");
                        String country = city[1].replaceAll("\"", "");
                        String city_name = city[2].replaceAll("\"", "");
                        String address = city_name + ", " + country;
                        double latitude = Double.parseDouble(city[3].replaceAll("\"", ""));
                        double longitude = Double.parseDouble(city[4].replaceAll("\"", ""));
                        LocalCity place = new LocalCity();
                        place.address_name = address;
                        place.search_name = WeatherUtils.normalizeSearchText(address);
                        place.city_name = city_name;
                        place.country_name = country;
                        place.latitude = latitude;
                        place.longitude = longitude;
                        places.add(place);
                    } catch (NumberFormatException e) {
                        DebugLog.loge(e);
                    }
                }

                // Receives an empty list when every record failed number parsing.
                ApplicationModules.getInstants().insertLocalCities(context, places);
            }
            emitter.onNext(true);
        } catch (Exception e) {
            DebugLog.loge(e);
            emitter.onError(e);
        }
        emitter.onComplete();
    }
}
