package com.weather.live.today.channel.utils;

import android.content.Context;

import com.utility.SharedPreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats forecast times. A place's time is its UTC time shifted by the forecast offset (in
 * milliseconds); dates use the date format chosen in the unit settings (DATE_FORMAT), or the
 * system's medium date format when none is chosen.
 */
public class DateFormatter {

    /**
     * Adding the offset and formatting in UTC gives the place's wall-clock time without any zone
     * rules. Daylight saving comes only from the offset the forecast sends.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** A time at a place with the given UTC offset, with the app locale of the context. */
    public static String formatTime(Context context, long millis, int offsetMs, String pattern) {
        return format(millis, offsetMs, pattern, LocaleHelper.getLocale(context.getResources()));
    }

    /** A time at a place with the given UTC offset. */
    public static String formatTime(long millis, int offsetMs, String pattern) {
        return format(millis, offsetMs, pattern, Locale.getDefault());
    }

    /** The current time at a place with the given UTC offset. */
    public static String formatTime(int offsetMs, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMs, pattern);
    }

    /** The date of a time at a place with the given UTC offset. */
    public static String formatDate(Context context, long millis, int offsetMs) {
        // Example: 1 000 000 000 000 ms is 9 Sep 2001 01:46:40 UTC. With an offset of −7 200 000
        // (−2 h), the date shown is 8 Sep.
        return getDateFormat(context, UTC).format(millis + offsetMs);
    }

    /** Today's date in the given time zone (the device zone when null). */
    public static String getCurrentDate(Context context, String timeZoneId) {
        // TimeZone.getTimeZone returns GMT for an unknown id, so a bad id silently formats in UTC.
        TimeZone timeZone = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        return getDateFormat(context, timeZone).format(System.currentTimeMillis());
    }

    /**
     * The chosen date format in the given zone. Empty and "SYSTEM_DATE_FORMAT" mean the system
     * format.
     */
    static DateFormat getDateFormat(Context context, TimeZone timeZone) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        DateFormat format;
        // "SYSTEM_DATE_FORMAT" is compared without regard to case.
        if (pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            // DateFormat instances are not thread-safe, and each call here returns its own
            // instance.
            format = android.text.format.DateFormat.getMediumDateFormat(context);
        } else {
            format = new SimpleDateFormat(pattern, LocaleHelper.getLocale(context.getResources()));
        }
        // The zone is set on both branches, so the system format and a chosen pattern show the
        // same day.
        format.setTimeZone(timeZone);
        return format;
    }

    private static String format(long millis, int offsetMs, String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(UTC);
        // offsetMs is an int, which holds about ±24.8 days, far beyond any UTC offset.
        return format.format(millis + offsetMs);
    }
}
