/*
 * Holds two lists of two-letter country codes, one for Fahrenheit and one for imperial units.
 */
package com.weather.live.today.channel.utils;

public interface CountryCodes {
    String[] FAHRENHEIT_COUNTRIES = {"BS", "BZ", "KY", "PW", "US"};
    String[] IMPERIAL_COUNTRIES = {"GB", "US", "WS", "BS", "BZ", "VG", "VI", "KY", "DM", "DO", "GD", "MM"};
}
