/*
 * Holds per-widget state in two places. Static lists and maps last only while the process lives,
 * while a JSON object in SharedPreference, keyed by widget id, keeps each widget's address id and
 * list position across restarts. Calls can be throttled by key with a two-minute window. The clock
 * and power-save receivers are kept in static fields so the matching unregister call reaches the
 * same instance.
 */
package com.weather.live.today.channel.widgets;

import android.content.Context;
import android.content.IntentFilter;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.live.today.channel.receiver.ClockReceiver;
import com.weather.live.today.channel.receiver.PowerSaveModeReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetUpdater {
    public static List<String> pendingWidgetKeys = new ArrayList();
    public static List<String> pendingAddressIds = new ArrayList();
    // Widget ids whose hourly or daily list moves to its next page on the next data change.
    public static List<String> hourlyNextIds = new ArrayList();
    public static List<String> dailyNextIds = new ArrayList();
    /**
     * Time of the last markCall for each key, in milliseconds, read by isCallAllowed.
     */
    private static Map<String, Long> lastCallTimes = new HashMap();
    /**
     * In-memory link from widget id to address id, separate from the persisted JSON; hasAddressId
     * treats an empty string as no address.
     */
    private static Map<Integer, String> addressIdByWidget = new HashMap();
    private static ClockReceiver clockReceiver;
    private static PowerSaveModeReceiver powerSaveModeReceiver;

    public static boolean hasAddressId(int widgetId) {
        return addressIdByWidget.containsKey(widgetId) && !addressIdByWidget.get(widgetId).isEmpty();
    }

    public static void removeAddressId(String addressId) {
        // Removes only the first widget whose address matches. Returning right after the remove
        // stops iterating over a key set that has just changed, which would otherwise throw
        // ConcurrentModificationException.
        for (Object id : addressIdByWidget.keySet()) {
            if (addressIdByWidget.get(id).equals(addressId)) {
                addressIdByWidget.remove(id);
                return;
            }
        }
    }

    public static void setAddressId(int widgetId, String addressId) {
        addressIdByWidget.put(widgetId, addressId);
    }

    // A key may be used again only two minutes after it was last marked.
    public static boolean isCallAllowed(String key) {
        if (!lastCallTimes.containsKey(key)) {
            return true;
        }
        long lastTime = lastCallTimes.get(key);
        // The absolute difference also refuses calls when the clock has moved back. Marked at
        // 1,000,000 ms, a check at 1,100,000 gives 100,000, below 120,000, so it is refused; a
        // check at 1,130,000 is allowed.
        if (Math.abs(System.currentTimeMillis() - lastTime) < 120000) {
            return false;
        }
        return true;
    }

    public static void markCall(String address) {
        lastCallTimes.put(address, System.currentTimeMillis());
    }

    /**
     * After clearing, the next isCallAllowed for this key returns true at once.
     */
    public static void clearCall(String address) {
        if (lastCallTimes.containsKey(address)) {
            lastCallTimes.remove(address);
        }
    }

    /**
     * Read-modify-write of the whole JSON object. An unset or empty preference starts as {}, only
     * this widget's entry is replaced, and the rest is written back unchanged, for example
     * {"12":{"address_id":"a","address_position":2}}. Any failure is swallowed and leaves the
     * stored value as it was.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int addressPosition) {
        try {
            String json = "{}";
            String jsonAddress = SharedPreference.getString(context, "com.weather.live.today.channel.live.forecast.WIDGET_APP_IDS", "");
            if (!jsonAddress.isEmpty()) {
                json = jsonAddress;
            }
            JSONObject jsonAddresses = new JSONObject(json);
            JSONObject widgetJson = new JSONObject();
            widgetJson.put("address_id", addressId);
            widgetJson.put("address_position", addressPosition);
            jsonAddresses.put(String.valueOf(widgetId), widgetJson);
            SharedPreference.setString(context, "com.weather.live.today.channel.live.forecast.WIDGET_APP_IDS", jsonAddresses.toString());
        } catch (Exception e) {
        }
    }

    public static String getWidgetAddressId(Context context, int widgetId) {
        try {
            String json = "{}";
            String jsonAddress = SharedPreference.getString(context, "com.weather.live.today.channel.live.forecast.WIDGET_APP_IDS", "");
            if (!jsonAddress.isEmpty()) {
                json = jsonAddress;
            }
            // Any failure, such as no stored object, no entry for this widget or malformed JSON,
            // is logged and returns "".
            return new JSONObject(json).getJSONObject(String.valueOf(widgetId)).getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static int getWidgetAddressPosition(Context context, int widgetId) {
        try {
            String json = "{}";
            String jsonAddress = SharedPreference.getString(context, "com.weather.live.today.channel.live.forecast.WIDGET_APP_IDS", "");
            if (!jsonAddress.isEmpty()) {
                json = jsonAddress;
            }
            // Returns -1 when there is no entry, which the navigator then treats as a position
            // before the first address.
            return new JSONObject(json).getJSONObject(String.valueOf(widgetId)).getInt("address_position");
        } catch (Exception e) {
            return -1;
        }
    }

    public static void setLargeResolution(Context context, boolean largeResolution) {
        // Stored under its own preference key, outside the JSON object; it reads as false until
        // set.
        SharedPreference.setBoolean(context, "com.weather.live.today.channel.live.forecastLARGE_RESOLUTION", largeResolution);
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, "com.weather.live.today.channel.live.forecastLARGE_RESOLUTION", false);
    }

    /**
     * TIME_TICK is only delivered to receivers registered at runtime, hence registration here and
     * not in a manifest. The instance is kept in a static field so unregisterClockReceiver can
     * pass the same object.
     */
    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.TIME_TICK");
            filter.addAction("android.intent.action.DATE_CHANGED");
            filter.addAction("android.intent.action.TIME_SET");
            filter.addAction("android.intent.action.LOCALE_CHANGED");
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the field after unregistering makes a second call do nothing. Errors such as the
     * receiver not being registered with this context are caught and printed.
     */
    public static void unregisterClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the clock receiver, for power-save mode changes.
     */
    public static void registerPowerSaveReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            powerSaveModeReceiver = new PowerSaveModeReceiver();
            context.registerReceiver(powerSaveModeReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterPowerSaveReceiver(Context context) {
        try {
            if (powerSaveModeReceiver != null) {
                context.unregisterReceiver(powerSaveModeReceiver);
                powerSaveModeReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
