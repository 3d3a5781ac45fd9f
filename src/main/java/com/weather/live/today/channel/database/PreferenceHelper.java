/*
 * Persists app settings in Android SharedPreferences through static helpers that each read or
 * write one key, with writes committed by apply(). Values live in three separate stores: a file
 * named after the package (saveBoolean, getBoolean, getInt, setInt), a file named after the key
 * itself (the SPR boolean pair), and the default shared preferences (strings, Gson-serialized
 * objects, SPR ints, the location API key and the radar type). A value must be read through a
 * method that uses the same store as the one that wrote it, because a reader aimed at another
 * store never sees it.
 */
package com.weather.live.today.channel.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.utility.DebugLog;

import java.lang.reflect.Type;

public class PreferenceHelper {

    private static String TAG = PreferenceHelper.class.getSimpleName();
    /**
     * Cached by getInt and setInt whenever they get a non-null context, and reused when a later
     * call passes null. It starts out null, so a null context before any such call raises an
     * exception that those methods catch.
     */
    private static SharedPreferences sharedPreferences;
    private static Context context = null;
    /**
     * File name used only by getPreference.
     */
    private static final String PREFERENCE_NAME = "preference";
    private static final String RADAR_TYPE = "RADAR_TYPE";

    /**
     * Constructor
     */
    private PreferenceHelper() {
        super();
    }

    /** Use it carefully, because context should not be null when calling getObjectSPR() !!!*/
    public static void saveBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        final SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Returns false on a null context even when defValue is true.
        if (context == null){
            return  false;
        }
        final SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }

    public static Integer getInt(Context context, Object key, Integer defaultValue) {
        if (context != null) {
            sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        try {
            // String.valueOf turns any key object into the entry name, so the Integer 5 and the
            // String "5" address the same entry. Any failure, such as a value stored under another
            // type or no cached preferences, is logged and answered with defaultValue.
            return sharedPreferences.getInt(String.valueOf(key), defaultValue);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return defaultValue;
    }

    public static void setInt(Context context, Object key, Integer value) {
        // Uses the same store and key rules as getInt; on a failure the error is logged and the
        // value is dropped.
        try {
            if (context != null) {
                sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt(String.valueOf(key), value);
            edit.apply();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Relies on the static context field, which nothing assigns.
     */
    private static SharedPreferences getPreference() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLockScreenEnable(Context context) {
        // Reads the per-key file that saveBooleanSPR writes for this key.
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context){
        // Each key gets its own preferences file named after the key, holding a single entry under
        // that same key, so only getBooleanSPR reads it back.
        SharedPreferences sharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key,value);
        editor.apply();
    }

    public static boolean getBooleanSPR(String key, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // False when the key was never saved.
        return sharedPreferences.getBoolean(key,false);
    }

    public static void saveStringSPR(String key, String value, Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        editor.apply();
    }

    public static void saveObjectSPR(Object object,String key, Context context){
        try {
            // A null object, key or context returns silently, and any exception during
            // serialization or writing is only printed.
            if (object == null || key == null || context == null
                    ) {
                return;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String jsonObject = new Gson().toJson(object);
            if ( jsonObject == null) {
                return;
            }
            editor.putString(key, jsonObject);
            editor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static Object getObjectSPR(String key, Type classOfT, Context context){
        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key yields the empty string, which Gson turns into null. Malformed JSON is
            // caught and also returns null, so callers must check for null before casting.
            String objectJson = sharedPreferences.getString(key, "");
            return new Gson().fromJson(objectJson, classOfT);
        }
        catch (JsonSyntaxException e){
            e.printStackTrace();
            return null;
        }
    }

    public static String getStringKey(String key, Context context){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "fail" marks a missing key, so a caller can tell it apart from a stored empty string.
        return sharedPreferences.getString(key,"fail");
    }

    public static void saveIntSPR(String key, int value, Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key,value);
        editor.apply();
    }

    public static int getIntSPR(String key, Context context){
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when unset. The same key written by setInt lands in a different file and is
        // not seen here.
        return sharedPreferences.getInt(key,0);
    }

    public static void saveApiKeyFindLocation(Context context, String key) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("API_KEY", key);
        editor.apply();
    }

    public static String getApiKeyFindLocation(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty when no key has been stored yet; LocationDetector takes that as the signal to
        // request one.
        return sharedPreferences.getString("API_KEY", "");
    }

    public static String getRadarType(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "TEMPERATURE" until setRadarType stores a value.
        return sharedPreferences.getString(RADAR_TYPE, "TEMPERATURE");
    }

    public static void setRadarType(Context context, String type) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(RADAR_TYPE, type);
        editor.apply();
    }
}
