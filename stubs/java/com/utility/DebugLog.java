package com.utility;

import android.util.Log;

/**
 * Stand-in for com.utility.DebugLog from the app maker's private utility library (not served by any
 * registry). Written from its callers: a log wrapper that writes to logcat only while DEBUG is set;
 * BaseApplication turns it off at start.
 */
public class DebugLog {

    public static boolean DEBUG = true;

    private static final String TAG = "DebugLog";

    public static void logd(Object message) {
        if (DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    /** Logs at error level; a Throwable is logged with its stack trace. */
    public static void loge(Object message) {
        if (!DEBUG) return;
        if (message instanceof Throwable) {
            Log.e(TAG, String.valueOf(((Throwable) message).getMessage()), (Throwable) message);
        } else {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
