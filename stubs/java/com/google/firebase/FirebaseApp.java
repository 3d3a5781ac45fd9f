package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common is not served by any
 * registry). Written from its caller, RemoteConfigManager: initializeApp(Context) sets up the default
 * app once and keeps the application context, which the Remote Config stand-in reads its defaults
 * through.
 */
public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            // Always created, without options, unlike Firebase, which returns null when the app's
            // resources hold no options.
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    /** The default app; throws IllegalStateException when initializeApp has not run. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
