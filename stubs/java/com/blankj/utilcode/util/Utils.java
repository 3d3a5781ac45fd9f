package com.blankj.utilcode.util;

import android.app.Application;

/**
 * Stand-in for com.blankj.utilcode.util.Utils (AndroidUtilCode). The only served version, 1.30.7, is
 * built on AndroidX: its init registers activity callbacks that use androidx.lifecycle, and its POM
 * pulls androidx.appcompat, which cannot sit beside the support library this app is built on. The app
 * calls only init(Application) (BaseApplication.onCreate), which keeps the application for the library.
 */
public final class Utils {

    private static Application app;

    private Utils() {
    }

    public static void init(Application application) {
        // Only stored; no activity callbacks are registered.
        app = application;
    }
}
