package com.elnezo.cuebiqsdk.utils;

import okhttp3.HttpUrl;

public class Utils {

    /**
     * The SDK servers' base address: the app's outside-address setting (system property
     * "weather.server"), else the SDK's own host.
     */
    private static final String DEFAULT_SERVER = "https://sdk.elnezo.example";

    public static long fromMinutesToMills(int minutes) {
        // 60L makes the product long. Int math would overflow above 35,791 minutes. Example: 60
        // gives 3,600,000.
        return minutes * 60L * 1000L;
    }

    /**
     * The server address with the given path (e.g. "sdk/coverage") appended.
     */
    public static HttpUrl serverUrl(String path) {
        // addPathSegments splits on "/", so "sdk/coverage" adds two segments. An unparseable
        // address makes parse return null, and this line then throws.
        return HttpUrl.parse(System.getProperty("weather.server", DEFAULT_SERVER))
                .newBuilder()
                .addPathSegments(path)
                .build();
    }
}
