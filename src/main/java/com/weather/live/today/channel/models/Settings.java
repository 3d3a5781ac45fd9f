package com.weather.live.today.channel.models;

/**
 * The first-run choices, stored with Gson under KEY_SETTINGS.
 */
public class Settings {
    /**
     * Gson uses the field names as the stored keys, so renaming a field drops its value from saved
     * data.
     */
    public boolean isTemperatureF;
    public boolean isTimeFormat12;
    public boolean isLockScreen;
    public boolean isDailyNotification;
    public boolean isOngoingNotification;
}
