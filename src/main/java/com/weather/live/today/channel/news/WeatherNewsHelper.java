/*
 * Decides whether the once-a-day weather news may be shown, and keeps the preferences that
 * decision reads. canShowWeatherNews first copies old default-preference values into the
 * package-named store. It then checks the enable switch, the last-shown date flag and the hour,
 * and, when remote config asks for it, a per-day random start minute drawn by saveTodayFlag. A
 * turn-off counter and the screen-state receiver also live here; the receiver is held in a static
 * field so register and unregister act on the same object.
 */
package com.weather.live.today.channel.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.manager.remoteconfig.RemoteConfigManager;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.Event;
import com.weather.live.today.channel.receiver.ScreenStateReceiver;

import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeatherNewsHelper {

    /**
     * Set by registerScreenReceiver and read by unregisterScreenReceiver; each register call
     * replaces the reference.
     */
    private static ScreenStateReceiver screenStateReceiver;

    /**
     * Runs on every canShowWeatherNews call but copies only once, because after the copy the new
     * store holds the enable key. The flag gets an empty default, which is read as never shown.
     */
    private static void migratePreferences(Context context) {
        SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences newPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (!newPrefs.contains("com.utilitySHOW_WEATHER_NEWS_ENABLE") && oldPrefs.contains("com.utilitySHOW_WEATHER_NEWS_ENABLE")) {
            DebugLog.loge("\n---------\n SYNC DATA PREFERENCE WEATHER NEWS \n---------");
            SharedPreferences.Editor editor = newPrefs.edit();
            editor.putBoolean("com.utilitySHOW_WEATHER_NEWS_ENABLE", oldPrefs.getBoolean("com.utilitySHOW_WEATHER_NEWS_ENABLE", true));
            editor.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", oldPrefs.getString("com.utilityFLAG_SHOW_WEATHER_NEWS", ""));
            editor.apply();
        }
    }

    public static boolean canShowWeatherNews(Context context) {
        migratePreferences(context);
        if (SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true)) {
            String flagStored = SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
            // With no stored date, as on first run, today is recorded and a random minute drawn,
            // so news is never shown on the check that creates the flag.
            if (flagStored.isEmpty()) {
                saveTodayFlag(context);
                return false;
            } else {
                int hour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
                if (hour < 5) {
                    return false;
                }
                if (RemoteConfigManager.getInstance().isWtnewsRandom(context)) {
                    int minute = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
                    // Random mode allows only 05:00 to 09:00 inclusive, so 09:01 and later are
                    // refused.
                    if (hour > 9 || (hour == 9 && minute > 0)) {
                        return false;
                    }
                    if (!isPastRandomMinute(context, hour, minute)) {
                        return false;
                    }
                }
                String flagToday = formatDate(System.currentTimeMillis(), "dd/MM/yyyy");
                DebugLog.loge("\n---\nflagToday: " + flagToday + "\nflagStored: " + flagStored + "\n---");
                // Shows only when the stored date is not today. This method never writes the flag,
                // so it keeps returning true until today's date is stored.
                return !flagStored.equals(flagToday);
            }
        }
        return false;
    }

    /**
     * Turns the stored offset into a clock time after 05:00. For example, 135 minutes gives 7:15,
     * so 7:14 returns false and 7:15 returns true; with no stored offset the target is 5:00.
     */
    private static boolean isPastRandomMinute(Context context, int hour, int minute) {
        int randomMinutes = SharedPreference.getInt(context, "com.utilityRANDOM_MINUTES", 0);
        int conditionHour = (randomMinutes / 60) + 5;
        int conditionMinute = randomMinutes % 60;
        DebugLog.loge("\nrandomMinutes: " + randomMinutes +"\nConditions Time: " + conditionHour + ":" + conditionMinute + "\nCurrent Time: " + hour + ":" + minute);
        return hour > conditionHour || (hour == conditionHour && minute >= conditionMinute);
    }

    /**
     * The largest offset, 47 * 5 = 235, gives 08:55, so the slot always falls inside the
     * 05:00-09:00 window that canShowWeatherNews checks.
     */
    private static void scheduleRandomMinutes(Context context) {
        // Offset after 05:00 in 5-minute steps, below four hours
        int randomMinutes = (new Random().nextInt(48) * 5);
        SharedPreference.setInt(context, "com.utilityRANDOM_MINUTES", randomMinutes);
        DebugLog.loge("randomMinutes: " + randomMinutes);
    }

    /**
     * The result is compared as text with the stored flag, so saving and checking must use the
     * same pattern.
     */
    private static String formatDate(long date, String pattern) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
        formatter.withLocale(Locale.ENGLISH);
        return formatter.print(date);
    }

    /**
     * Each save draws a fresh random minute, so the slot is redrawn on every save.
     */
    public static void saveTodayFlag(Context context) {
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", formatDate(System.currentTimeMillis(), "dd/MM/yyyy"));
        scheduleRandomMinutes(context);
    }

    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled);
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }

    public static void incrementTurnOffCount(Context context) {
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0) + 1);
    }

    /**
     * Stays true until the counter has been incremented ten times.
     */
    public static boolean isTurnOffCountBelowLimit(Context context) {
        return PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0) < 10;
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
    }

    public static void registerScreenReceiver(Context context) {
        try {
            screenStateReceiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(screenStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterScreenReceiver(Context context) {
        try {
            // If the receiver was never registered, the platform throws; the exception is printed
            // and the field is left as it is.
            context.unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
