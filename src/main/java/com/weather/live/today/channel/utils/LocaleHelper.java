package com.weather.live.today.channel.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.utility.SharedPreference;

import java.util.Locale;

/**
 * The app language picked in the drawer: "auto" (the system language, the default) or a tag
 * from key_language_support such as "vi" or "pt-BR".
 */
public class LocaleHelper {

    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";

    public static String getLanguage(Context context) {
        // "auto" is the default and means the system language.
        return SharedPreference.getString(context, KEY_LANGUAGE, "auto");
    }

    /** Takes effect for screens and services created afterwards (the drawer restarts the app). */
    public static void setLanguage(Context context, String languageTag) {
        SharedPreference.setString(context, KEY_LANGUAGE, languageTag);
    }

    @SuppressWarnings("deprecation")
    public static Locale getLocale(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The first entry of the locale list is the primary locale. Below N, the deprecated
            // single locale field is used instead.
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * Puts the chosen language into the context's resources and returns a context configured with
     * it, for attachBaseContext and for building texts in services.
     */
    @SuppressWarnings("deprecation")
    public static Context applyLocale(Context context) {
        String language = getLanguage(context);
        Locale locale;
        if (language == null || language.equalsIgnoreCase("auto")) {
            // Resources.getSystem() keeps the device locale even after this app's configuration
            // was changed, so "auto" really returns to the system language.
            locale = getLocale(Resources.getSystem());
        } else {
            String[] parts = language.split("-");
            // Only the language and region are read, e.g. "pt-BR" gives pt_BR. Any third part is
            // dropped.
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language);
        }
        // Also sets the JVM default, which formatters using Locale.getDefault() pick up, such as
        // DateFormatter.formatTime without a context.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // The given context's own resources are changed as well, so callers that keep the old
        // context also see the language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
