package com.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stand-in for com.utility.SharedPreference from the app maker's private utility library (not served
 * by any registry). Written from its callers: typed reads and writes of one app-wide preferences file.
 * Keys are used as given. Until setPreferenceMode(ctx, MODE_PRIVATE) is called the values live in the
 * default preferences; after it, in the private file named after the package (see
 * WeatherNewsHelper.migratePreferences, which copies values from the first to the second).
 */
public class SharedPreference {

    public enum PreferenceMode {
        MODE_PRIVATE
    }

    private static PreferenceMode preferenceMode;

    public static void setPreferenceMode(Context context, PreferenceMode mode) {
        preferenceMode = mode;
    }

    private static SharedPreferences prefs(Context context) {
        if (preferenceMode == PreferenceMode.MODE_PRIVATE) {
            return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return prefs(context).getFloat(key, defValue);
    }

    public static void setFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }
}
