package com.newstuff.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for com.newstuff.lib.NewStuffManager, the app maker's private rate / exit-dialog library
 * (not served by any registry). Written from MainActivity, its only caller: on back from the home page
 * it calls showAlertDialog(activity, 1, rateUrl, appName); when that returns true the activity polls
 * isExitReady() every 100 ms and finishes once it is true; when it returns false the app runs its own
 * exit flow.
 *
 * Here the dialog asks the user to rate the app. It is shown at most maxTimes times per install (the
 * count is kept in this library's own preferences), only after NewStuffLoader.load has run, and only
 * when there is a rate URL. Both of its buttons end with exit allowed ("Rate" first opens the URL);
 * it cannot be cancelled, since the caller keeps polling until exit is allowed. Its texts are English:
 * the stand-in has no translations for {@link #language}.
 */
public class NewStuffManager {

    static final String PREFS_NAME = "com.newstuff.lib";
    static final String KEY_RATE_DIALOG_SHOWN = "rate_dialog_shown";

    /** Language of the library's texts, set by the app from its locale. */
    public static String language = "en";

    private static volatile boolean exitReady = false;
    private static SharedPreferences prefs;

    /** Called by NewStuffLoader.load: binds the library's preferences and starts a new session. */
    static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        exitReady = false;
    }

    public static boolean isExitReady() {
        return exitReady;
    }

    public static void setExitReady(boolean ready) {
        exitReady = ready;
    }

    /**
     * Shows the rate dialog and returns true, or returns false without showing anything when the
     * library is not loaded, there is no rate URL, the activity is finishing, or the dialog has
     * already been shown maxTimes times.
     */
    public static boolean showAlertDialog(final Activity activity, int maxTimes, final String rateUrl, String appName) {
        if (prefs == null || TextUtils.isEmpty(rateUrl) || activity.isFinishing()) return false;
        int shown = prefs.getInt(KEY_RATE_DIALOG_SHOWN, 0);
        if (shown >= maxTimes) return false;
        prefs.edit().putInt(KEY_RATE_DIALOG_SHOWN, shown + 1).apply();
        exitReady = false;
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage("Enjoying " + appName + "? Please take a moment to rate it.")
                .setCancelable(false)
                .setPositiveButton("Rate", (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    exitReady = true;
                })
                .setNegativeButton("Exit", (dialog, which) -> exitReady = true)
                .show();
        return true;
    }
}
