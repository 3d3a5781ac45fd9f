package com.weather.live.today.channel.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.weather.WeatherConstants;

/**
 * The app's outward actions: share, rate, more apps, report a problem and the full version. Each
 * sends an intent; a Play Store link opens in the browser when no store app handles it.
 */
public class Constants {

    /** Country code of the device's network, set by the settings screen. */
    public static String countryCode = "";

    private static final String KEY_MORE_APPS = "KEY_MORE_APPS";
    /**
     * Fallback for openMoreApps when no link has been saved.
     */
    private static final String MORE_APPS_URL = "https://play.google.com/store/apps/developer?id=example-developer";
    /**
     * The paid version's package is this app's package with the suffix appended, e.g.
     * com.weather.live.today.channel.pro.
     */
    private static final String FULL_VERSION_PACKAGE_SUFFIX = ".pro";

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // A chooser always asks, so any default share target the user picked is bypassed.
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        // The context may be the application context, and starting an activity from outside an
        // activity needs a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, chooser);
    }

    public static void rateApp(Context context) {
        openStorePage(context, context.getPackageName());
    }

    /** Opens the store page of the paid version, which has no ads. */
    public static void getFullVersion(Context context) {
        openStorePage(context, context.getPackageName() + FULL_VERSION_PACKAGE_SUFFIX);
    }

    /** Stores the more-apps link delivered by MoreAppsLoader. */
    public static void saveMoreApp(Context context, String url) {
        SharedPreference.setString(context, KEY_MORE_APPS, url);
    }

    /** Opens the saved more-apps link, or the developer's store page when none was delivered. */
    public static void openMoreApps(Context context) {
        String url = SharedPreference.getString(context, KEY_MORE_APPS, "");
        // A saved link that is null or empty, including the default, falls back to MORE_APPS_URL.
        if (url == null || url.isEmpty()) {
            url = MORE_APPS_URL;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, intent);
    }

    /** Starts an e-mail to the support address with the app name and version in the subject. */
    public static void reportProblem(Context context) {
        String version = "";
        try {
            // versionName is null when the manifest sets none. The subject then ends with a
            // trailing space.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            version = versionName == null ? "" : versionName;
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // ACTION_SENDTO with a mailto: URI limits the choice to mail apps. EXTRA_EMAIL repeats the
        // address for apps that read only the extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + WeatherConstants.supportEmail));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{WeatherConstants.supportEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + version);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, intent);
    }

    private static void openStorePage(Context context, String packageName) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Started directly rather than through start(), so that ActivityNotFoundException
            // reaches the catch and triggers the browser fallback.
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no browser handles the link either, start() only logs it.
            start(context, web);
        }
    }

    /**
     * Only ActivityNotFoundException is swallowed. Other failures of startActivity still
     * propagate.
     */
    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }
}
