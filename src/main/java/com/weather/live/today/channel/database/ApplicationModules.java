/*
 * Persists the app's location and weather caches as JSON strings in key-value preferences and
 * answers offline address searches from them. Static helpers build the user's address list: an
 * optional current-location entry first, then the list kept by Preference, with "CURRENT_ADDRESS"
 * as the id of that first entry. searchLocal merges hits from three caches in a fixed order:
 * addresses saved by saveAddressSearched (found through two index maps from normalized text to an
 * id), then famous cities, then local cities. Weather is cached per address id and hourly weather
 * per id plus hour, and the hourly save and prune share the instance lock.
 */
package com.weather.live.today.channel.database;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.FamousCity;
import com.weather.live.today.channel.models.LocalCity;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.Geometry;
import com.weather.live.today.channel.models.location.Location;
import com.weather.live.today.channel.models.search.SearchAddress;
import com.weather.live.today.channel.models.search.SearchAddressEntity;
import com.weather.live.today.channel.models.weather.WeatherEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModules {

    /**
     * Preference key of one JSON object mapping an address id to a serialized WeatherEntity
     * string; every save reads and rewrites the whole object.
     */
    private static final String WEATHER_DATA = "com.weather.live.today.channel.live.forecastWEATHER_DATA";
    /**
     * Preference key of one JSON object mapping "<id>_<hour>" to a nested WeatherEntity object;
     * clearOldDataOfHourlyWeather prunes it.
     */
    private static final String HOURLY_WEATHER_DATA_BY_TIME = "com.weather.live.today.channel.live.forecastHOURLY_WEATHER_DATA_BY_TIME";

    /**
     * Created by getInstants; the instance methods below run on it, and its monitor guards the
     * hourly cache.
     */
    private static ApplicationModules applicationModules;

    /**
     * Keys of the two city lists, each stored as one Gson JSON array and replaced whole by its
     * insert method.
     */
    private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";
    private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";

    /**
     * ADDRESS_SEARCHED holds saved search results keyed by "<latitude>ll<longitude>"; the two keys
     * below hold indexes to those ids from normalized address name and from normalized search
     * text.
     */
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
    private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ApplicationModules getInstants() {
        if (applicationModules == null) {
            applicationModules = new ApplicationModules();
        }
        return applicationModules;
    }

    /**
     * Gives the current-location entry the fixed id "CURRENT_ADDRESS" and every other address its
     * trimmed formatted address, so an id does not depend on list position; a null address throws
     * inside the try and yields "".
     */
    public static String getAddressId(Address address) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            if (address.isCurrentAddress) {
                stringBuilder.append("CURRENT_ADDRESS");
            } else {
                stringBuilder.append(address.getFormatted_address());
            }
            return stringBuilder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    public static List<Address> getAddressList(Context context) {
        try {
            List<Address> mListAddress = new ArrayList<>();
            // The current-location entry is included only when the "KEY_CURRENT_LOCATION" flag is
            // set, and when included it is always first.
            if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
                Address addressLocation = getCurrentAddress(context);
                // If no location is stored yet, or the stored one has no geometry, a placeholder
                // labelled with the localized current-location string takes its place;
                // isCurrentAddress lets getAddressId and getAddressByName map it to
                // "CURRENT_ADDRESS".
                if (addressLocation == null || addressLocation.getGeometry() == null) {
                    addressLocation = new Address();
                    addressLocation.setFormatted_address(context.getString(R.string.txt_current_location));
                    addressLocation.isCurrentAddress = true;
                }
                mListAddress.add(addressLocation);
            }
            // A new list is built on each call, so callers may change it; any exception returns an
            // empty list rather than a partial one.
            mListAddress.addAll(Preference.getAddressList(context));
            DebugLog.logd("mListAddress: " + mListAddress.size());
            return mListAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns null for a null context or name, or when no entry matches.
     */
    public static Address getAddressByName(Context context, String addressName) {
        if (context != null && addressName != null) {
            List<Address> mListAddress = getAddressList(context);
            if (mListAddress != null && !mListAddress.isEmpty()) {
                for (Address address : mListAddress) {
                    try {
                        // The formatted address is checked first; an entry whose
                        // getFormatted_address() is null throws here and is skipped, because the
                        // catch sits inside the loop.
                        if (address != null && address.getFormatted_address().equals(addressName)) {
                            return address;
                        } else if (address != null && address.isCurrentAddress) {
                            if (addressName.equals("CURRENT_ADDRESS")) {
                                return address;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public static Address getAddressById(Context context, String addressId) {
        if (context != null && addressId != null) {
            List<Address> mListAddress = getAddressList(context);
            // The sentinel check ignores case and returns the stored current address straight from
            // preferences, which is null when none is saved, not the placeholder getAddressList
            // would build.
            if (addressId.equalsIgnoreCase("CURRENT_ADDRESS")) {
                return getCurrentAddress(context);
            }
            if (mListAddress != null && !mListAddress.isEmpty()) {
                for (Address address : mListAddress) {
                    // Other ids are compared exactly against formatted addresses, and the first
                    // equal entry wins.
                    if (address.getFormatted_address().equals(addressId)) {
                        return address;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the saved current location through PreferenceHelper with a TypeToken for Address; any
     * failure is logged and gives null.
     */
    public static Address getCurrentAddress(Context mContext) {
        try {
            Address mCurrentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), mContext);
            if (mCurrentAddress != null) {
                // The flag is set after every read, so the returned object always counts as the
                // current-location entry whatever was stored.
                mCurrentAddress.isCurrentAddress = true;
            }
            return mCurrentAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /* ****************************************************************************************************
     * *********************************************** ADDRESS **********************************************
     * ****************************************************************************************************
     */
    public void insertLocalCities(Context context,
                                  List<LocalCity> cities) {
        // Overwrites the whole stored list; a null list or context leaves the old cache untouched.
        if (context != null && cities != null) {
            String jsonString = new Gson().toJson(cities);
            SharedPreference.setString(context, LOCAL_CITIES, jsonString);
        }
    }

    public void insertFamousCity(Context context,
                                 List<FamousCity> cities) {
        // Same replace-whole-list rule as insertLocalCities, under FAMOUS_CITIES.
        if (context != null && cities != null) {
            String jsonString = new Gson().toJson(cities);
            DebugLog.logd("cities: " + cities.size());
            SharedPreference.setString(context, FAMOUS_CITIES, jsonString);
        }
    }

    /**
     * Get cached local cities
     */
    public List<LocalCity> getLocalCities(Context context) {
        // Returns an empty list for a null context, for nothing stored (the "" default), or for
        // JSON that Gson rejects; only JsonSyntaxException is caught here, so any other exception
        // reaches the caller.
        List<LocalCity> cities = new ArrayList<>();
        try {
            if (context == null) {
                return cities;
            }
            String cityString = SharedPreference.getString(context, LOCAL_CITIES, "");
            if (!cityString.isEmpty()) {
                Type listType = new TypeToken<List<LocalCity>>() {
                }.getType();
                Gson gson = new Gson();
                return gson.fromJson(cityString, listType);
            }
        } catch (JsonSyntaxException e) {
            return cities;
        }
        return cities;
    }

    /**
     * Same result rules as getLocalCities, except that any exception is logged and gives an empty
     * list.
     */
    public List<FamousCity> getFamousCities(Context context) {
        List<FamousCity> cities = new ArrayList<>();
        try {
            if (context == null) {
                return cities;
            }
            String jsonCities = SharedPreference.getString(context, FAMOUS_CITIES, "");
            if (!jsonCities.isEmpty()) {
                Type listType = new TypeToken<List<FamousCity>>() {
                }.getType();
                Gson gson = new Gson();
                return gson.fromJson(jsonCities, listType);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return cities;
    }

    /**
     * Called on the main thread with the original search text, so the caller can tell which query
     * the list belongs to.
     */
    public interface SearchLocalListener {
        void onSuccess(String addressSearch, List<Address> list);
    }

    /**
     * The Disposable returned by subscribe is dropped, so a started search cannot be cancelled.
     */
    @SuppressLint("CheckResult")
    public void searchLocal(Context context,
                            String addressSearch,
                            SearchLocalListener listener) {
        // Runs on the io scheduler. Results come in this order: saved search results, then famous
        // cities, then local cities, and the same place can appear more than once because the
        // sources are not deduplicated against each other.
        Observable.create(emitter -> {
            try {
                List<Address> addresses = new ArrayList<>();
                searchAddressHaveBeenSearchedInLocal(context, addressSearch, addresses);
                List<FamousCity> famousCities = getFamousCities(context);
                List<LocalCity> cities = getLocalCities(context);
                for (int i = 0; i < famousCities.size(); i++) {
                    // The query goes through WeatherUtils.normalizeSearchText on each comparison
                    // and is tested against the stored search_name; a hit becomes an Address with
                    // only the name and coordinates.
                    if (isMatch(famousCities.get(i).search_name, WeatherUtils.normalizeSearchText(addressSearch))) {
                        Address address = new Address();
                        Location location = new Location(famousCities.get(i).latitude,
                                famousCities.get(i).longitude);
                        address.setFormatted_address(famousCities.get(i).address_name);
                        address.setGeometry(new Geometry(location));
                        addresses.add(address);
                    }
                }

                for (int i = 0; i < cities.size(); i++) {
                    if (isMatch(cities.get(i).search_name, WeatherUtils.normalizeSearchText(addressSearch))) {
                        Address address = new Address();
                        Location location = new Location(cities.get(i).latitude, cities.get(i).longitude);
                        address.setFormatted_address(cities.get(i).address_name);
                        address.setGeometry(new Geometry(location));
                        addresses.add(address);
                    }
                }
                // The whole list is emitted once; an exception emits an error instead, and
                // RxJava's emitter ignores the onComplete that follows onError.
                emitter.onNext(addresses);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (listener != null) {
                        listener.onSuccess(addressSearch, (List<Address>) result);
                    }
                }, throwable -> {
                    if (listener != null) {
                        // A failed search still reaches the listener, with an empty list, so
                        // callers get the same callback either way.
                        listener.onSuccess(addressSearch, new ArrayList<>());
                    }
                });
    }

    /**
     * Appends to the caller's list. Ids are gathered by testing each key of both index maps
     * against the normalized query, then each id is looked up in the ADDRESS_SEARCHED object.
     */
    private void searchAddressHaveBeenSearchedInLocal(Context context, String addressSearch, List<Address> addresses) {
        try {
            JSONObject jsonObject = getAddressSearched(context);
            // A set, because a result found both by its name and by the text it was searched with
            // would otherwise be added twice.
            HashSet<String> hashSet = new HashSet<>();
            String jsonAddressName = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String jsonKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
            JSONObject mapAddressName = new JSONObject(jsonAddressName);
            JSONObject mapKeySearch = new JSONObject(jsonKeySearch);
            for (Iterator<String> it = mapAddressName.keys(); it.hasNext(); ) {
                String key = it.next();
                if (isMatch(key, WeatherUtils.normalizeSearchText(addressSearch))) {
                    hashSet.add(mapAddressName.getString(key));
                }
            }
            for (Iterator<String> it = mapKeySearch.keys(); it.hasNext(); ) {
                String key = it.next();
                if (isMatch(key, WeatherUtils.normalizeSearchText(addressSearch))) {
                    hashSet.add(mapKeySearch.getString(key));
                }
            }
            DebugLog.loge("hashSet: " + hashSet);
            for (String addressId : hashSet) {
                try {
                    Type type = new TypeToken<SearchAddressEntity>() {
                    }.getType();
                    Gson gson = new Gson();
                    // An id missing from the result store throws JSONException and only that id is
                    // skipped; the empty object getAddressSearched returns on failure makes every
                    // id skip.
                    JSONObject address = jsonObject.getJSONObject(addressId);
                    SearchAddressEntity searchAddress = gson.fromJson(String.valueOf(address), type);
                    Address foundAddress = new Address();
                    Location location = new Location(searchAddress.latitude, searchAddress.longitude);
                    foundAddress.setFormatted_address(searchAddress.address_name);
                    foundAddress.setGeometry(new Geometry(location));
                    addresses.add(foundAddress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Word-prefix test: a space is put before both sides, so the keyword must start at the
     * beginning of a word in data. For example, data "new york" with keyword "yo" gives " new
     * york", which contains " yo", a match; keyword "ork" needs " ork" and fails. Both sides are
     * lower-cased, and only the keyword is trimmed.
     */
    private boolean isMatch(String data, String keyword) {
        return (" " + data.toLowerCase()).contains(" " + keyword.toLowerCase().trim());
    }

    /**
     * Returns a cold Observable that does nothing until subscribed, and the caller picks the
     * scheduler; it returns null when context or searchAddress is null, so callers must check
     * before subscribing.
     */
    public Observable saveAddressSearched(Context context, SearchAddress searchAddress) {
        if (context != null && searchAddress != null) {
            return Observable.create(emitter -> {
                try {
                    // A null results list skips all writes but still emits true.
                    if (searchAddress.results != null) {
                        String jsonCache = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                        String jsonAddressName = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
                        String jsonKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
                        JSONObject jsonObjectForData = new JSONObject(jsonCache);
                        JSONObject mapAddressName = new JSONObject(jsonAddressName);
                        JSONObject mapKeySearch = new JSONObject(jsonKeySearch);
                        for (int i = 0; i < searchAddress.results.size(); i++) {
                            String json = new Gson().toJson(searchAddress.results.get(i));

                            // The id joins the coordinates; for example, latitude 10.5 and
                            // longitude 20.25 give "10.5ll20.25". A later result with the same
                            // coordinates overwrites the earlier entry.
                            StringBuilder addressId = new StringBuilder();
                            addressId.append(searchAddress.results.get(i).latitude);
                            addressId.append("ll");
                            addressId.append(searchAddress.results.get(i).longitude);

                            jsonObjectForData.put(addressId.toString().trim(), new JSONObject(json));
                            // Name index: normalized address name to id; when two names normalize
                            // the same, only the last id is kept.
                            mapAddressName.put(WeatherUtils.normalizeSearchText(searchAddress.results.get(i).address_name), addressId.toString().trim());
                            // Every result puts the same normalized search key, so after the loop
                            // that key points only at the last result's id; the other results stay
                            // reachable through the name index.
                            mapKeySearch.put(WeatherUtils.normalizeSearchText(searchAddress.key), addressId.toString().trim());
                        }
                        DebugLog.logd("rootData: " + jsonObjectForData);
                        DebugLog.logd("mapAddressName: " + mapAddressName);
                        DebugLog.logd("mapKeySearch: " + mapKeySearch);
                        SharedPreference.setString(context, ADDRESS_SEARCHED, jsonObjectForData.toString());
                        SharedPreference.setString(context, ADDRESS_NAME_SEARCH, mapAddressName.toString());
                        SharedPreference.setString(context, ADDRESS_KEY_SEARCH, mapKeySearch.toString());
                    }
                    emitter.onNext(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
                emitter.onComplete();
            });
        }
        return null;
    }

    /**
     * A null context or unreadable stored JSON gives an empty object rather than null, so callers
     * can call getJSONObject without a null check; missing ids then throw JSONException.
     */
    private JSONObject getAddressSearched(Context context) {
        if (context != null) {
            try {
                String jsonCache = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                return new JSONObject(jsonCache);
            } catch (Exception e) {

            }
        }
        return new JSONObject();
    }


    /**
     * Save weather data
     */
    public void saveWeatherData(Context context, String addressId, WeatherEntity entity) {
        // Stamps the entity with the current time before serializing, so both the caller's object
        // and the cached copy carry the save time. The entity is stored as a JSON string inside
        // the object, not as a nested object like in the hourly cache.
        if (context != null && entity != null) {
            try {
                // The cache for all addresses is loaded and rewritten as one string on every save;
                // an OutOfMemoryError from that is caught and logged below as well.
                String cacheDataString = SharedPreference.getString(context, WEATHER_DATA, "{}");
                JSONObject cacheObject = new JSONObject(cacheDataString);

                DebugLog.loge("saveWeatherData: " + addressId);
                entity.setUpdatedTime(System.currentTimeMillis());
                String json = new Gson().toJson(entity);
                cacheObject.put(addressId, json);
                SharedPreference.setString(context, WEATHER_DATA, cacheObject.toString());
            } catch (Exception e) {
                DebugLog.loge(e);
            } catch (OutOfMemoryError e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Get data for addressId
     */
    public WeatherEntity getWeatherData(Context context, String addressId) {
        // Returns null for a null context, an unknown id or any parse failure. The stored value is
        // a string, so String.valueOf yields the entity JSON that DataUtils.parserObject reads.
        if (context != null) {
            try {
                String cacheDataString =
                        SharedPreference.getString(context, WEATHER_DATA, "{}");
                JSONObject cacheObject = new JSONObject(cacheDataString);
                if (cacheObject.has(addressId)) {
                    DebugLog.logd("Exist data for: " + addressId);
                    return DataUtils.parserObject(
                            String.valueOf(cacheObject.get(addressId)),
                            WeatherEntity.class
                    );
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            } catch (OutOfMemoryError e) {
                DebugLog.loge(e);
            }
        }
        return null;
    }


    /**
     * Save weather data
     */
    public synchronized void saveHourlyWeatherData(Context context, Object addressId, String hour, WeatherEntity entity) {
        // Synchronized on the instance, the same lock clearOldDataOfHourlyWeather holds, so this
        // read-modify-write of the whole store cannot interleave with a prune.
        if (context != null && entity != null) {
            try {
                String cacheDataString = SharedPreference.getString(
                        context,
                        HOURLY_WEATHER_DATA_BY_TIME,
                        "{}"
                );
                JSONObject cacheObject = new JSONObject(cacheDataString);
                // The key is "<addressId>_<hour>"; for example, addressId 1200 and hour "7" give
                // "1200_7". clearOldDataOfHourlyWeather reads the part before the first underscore
                // as a time in seconds, so an entry survives a prune only if its addressId is such
                // a number.
                addressId = addressId + "_" + hour;
                DebugLog.logd("saveWeatherData: " + addressId);
                String dataEntity = new Gson().toJson(entity);
                cacheObject.put(String.valueOf(addressId), new JSONObject(dataEntity));
                SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, cacheObject.toString());
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Get data for addressId
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object addressId, String hour) {
        // Not synchronized, so it can read the store just before or after a concurrent save or
        // prune; every failure, including a null context, gives null.
        if (context != null) {
            try {
                String cacheDataString = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject cacheObject = new JSONObject(cacheDataString);
                addressId = addressId + "_" + hour;
                if (cacheObject.has(String.valueOf(addressId))) {
                    DebugLog.logd("Exist data for: " + addressId);
                    Type type = new TypeToken<WeatherEntity>() {
                    }.getType();
                    Gson gson = new Gson();
                    return gson.fromJson(String.valueOf(cacheObject.get(String.valueOf(addressId))), type);
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Prunes on the io scheduler and only logs the outcome; the dropped Disposable means the work
     * cannot be cancelled.
     */
    @SuppressLint("CheckResult")
    public void clearOldDataOfHourlyWeather(Context context) {
        Observable.create(emitter -> {
            synchronized (this) {
                try {
                    String cacheDataString = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                    JSONObject cacheObject = new JSONObject(cacheDataString);
                    JSONObject newObject = new JSONObject();
                    Iterator iterator = cacheObject.keys();
                    long timeNow = WeatherUtils.getCurrentTime();
                    while (iterator.hasNext()) {
                        try {
                            String key = iterator.next().toString();
                            // The text before the first underscore is read as seconds and scaled
                            // to milliseconds; for example, key "1200_7" gives 1,200,000, which is
                            // then compared with WeatherUtils.getCurrentTime(). A key whose prefix
                            // is not a number throws here and is dropped, since only kept entries
                            // are copied.
                            long hourCache = Long.parseLong(key.split("\\_")[0]) * 1000;
                            // Entries at or after the current time are kept, and earlier ones are
                            // dropped.
                            if (hourCache >= timeNow) {
                                newObject.put(key, cacheObject.getJSONObject(key));
                            } else {
                                DebugLog.loge("Remove old data: " + key);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The whole store is replaced with the kept entries; saveHourlyWeatherData waits
                    // on the same lock, so no save made meanwhile is lost.
                    SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, newObject.toString());
                    emitter.onNext(true);
                } catch (Exception e) {
                    DebugLog.loge(e);
                    emitter.onError(e);
                }
            }
            emitter.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    DebugLog.loge("success: " + response);
                }, throwable -> {
                    DebugLog.loge(throwable.getMessage());
                });
    }
}
