package com.weather.live.today.channel.utils;

/**
 * Fixed lists: the date formats offered in the settings, the countries whose own city list ships
 * as an asset, and the screens the radar menu can go to.
 */
public class CountryLists {

    /**
     * Date formats offered in the unit settings; the first-run settings pick the one matching the
     * system date format.
     */
    public static String[] dateFormats = {
            "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd",
            "dd-MM-yyyy", "MM-dd-yyyy", "yyyy-MM-dd",
            "dd.MM.yyyy", "yyyy.MM.dd",
            "d MMM yyyy", "MMM d, yyyy",
            "d/M/yy", "M/d/yy"
    };

    /** Countries (as named by the IP lookup) with a Cities_<country> asset. */
    public static String[] LOCAL_CITY_COUNTRIES = {
            "Vietnam", "Thailand", "Indonesia", "Philippines", "Malaysia", "India"
    };

    /**
     * Reordering these constants changes their ordinal() values, and renaming them changes name()
     * and what valueOf accepts. Either change matters wherever a target is kept or passed as a
     * value.
     */
    public enum NavigationTarget {
        HOME,
        WEATHER_FORECAST,
        MANAGER_LOCATION
    }
}
