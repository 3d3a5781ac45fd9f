package com.weather.live.today.channel;

public final class AppConfig {
    /**
     * parseBoolean returns true only for "true", ignoring case.
     */
    public static final boolean verboseLogging = Boolean.parseBoolean("false");
    public static final boolean mockData = Boolean.parseBoolean("false");
    public static final boolean analyticsEnabled = Boolean.parseBoolean("true");
    public static final boolean testMode = Boolean.parseBoolean("false");
    // The free build: not the pro (full) version, and it shows ads.
    public static final boolean isProVersion = Boolean.parseBoolean("false");
    public static final boolean adsEnabled = Boolean.parseBoolean("true");
}
