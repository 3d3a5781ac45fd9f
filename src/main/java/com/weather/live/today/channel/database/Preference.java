/*
 * Keeps the user's saved address list as one Gson JSON array under WEATHER_LIST in a private
 * preferences file. Every change reads the whole list, edits it, writes it back and refreshes the
 * widgets through saveDataBase.
 */
package com.weather.live.today.channel.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.models.location.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preference {

    private static final String PREFS_NAME = "com.droidteam.weather.WEATHER_APP";
    private static final String WEATHER_LIST = "WEATHER_LIST";

    /**
     * Writes asynchronously with apply(), then redraws the widgets right away, possibly
     * before the write has reached disk.
     */
    private static void saveDataBase(Context context, List<Address> listData) {
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(listData);
        editor.putString(WEATHER_LIST, json);
        editor.apply();
        WeatherUtils.updateWidgets(context);
    }

    /**
     * Appends at the end with no duplicate check, so saving the same place twice stores it twice.
     */
    public static void saveAddress(Context context, Address data) {
        List<Address> listData = getAddressList(context);
        if (listData == null) {
            listData = new ArrayList<>();
        }
        listData.add(data);
        saveDataBase(context, listData);
    }

    /**
     * position indexes the stored list, which does not include the current-location entry that
     * ApplicationModules.getAddressList puts first; an index outside that list makes
     * ArrayList.remove throw.
     */
    public static void removeDataBase(Context context, int position) {
        List<Address> listData = getAddressList(context);
        if (listData != null) {
            listData.remove(position);
            saveDataBase(context, listData);
        }
    }

    /**
     * Removes only the first entry with an equal formatted address, and rewrites the list even
     * when nothing matched.
     */
    public static void removeAddressInDB(Context context, String formattedAddress) {
        List<Address> listData = getAddressList(context);
        if (listData != null) {
            for (int i = 0; i < listData.size(); i++) {
                if (listData.get(i).getFormatted_address().equals(formattedAddress)) {
                    listData.remove(i);
                    break;
                }
            }
            saveDataBase(context, listData);
        }
    }

    /**
     * Returns an empty list when nothing is stored, never null.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        List<Address> arrayItems;
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ArrayList<Address> finalList;
        if (sharedpreferences.contains(WEATHER_LIST)) {
            String json = sharedpreferences.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            Address[] itemArray = gson.fromJson(json, Address[].class);
            arrayItems = Arrays.asList(itemArray);
            // Copied into an ArrayList because Arrays.asList is fixed-size, and the methods above
            // add to and remove from the result.
            finalList = new ArrayList<>(arrayItems);
        } else return new ArrayList<>();
        return finalList;
    }
}
