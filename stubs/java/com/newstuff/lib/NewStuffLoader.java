package com.newstuff.lib;

import android.app.Activity;

/**
 * Stand-in for com.newstuff.lib.NewStuffLoader from the app maker's private rate / exit-dialog library
 * (not served by any registry). Written from MainActivity, which calls load(this) once the splash is
 * over: it prepares NewStuffManager (its preferences and a fresh exit state) for this run.
 */
public class NewStuffLoader {

    public static void load(Activity activity) {
        NewStuffManager.init(activity);
    }
}
