package com.elnezo.cuebiqsdk;

import android.app.Activity;

/**
 * Entry points of the location-data SDK used by the app.
 */
public class ElnezoSDK {

    /**
     * The running consent flow, kept for the answer to its location permission request.
     */
    private static ElnezoSDKImpl gdprFlow;

    /**
     * Runs the GDPR flow once: advertising id, coverage call, and, in a GDPR country, the consent
     * dialog followed by the location permission request with the given request code.
     *
     * @param appKey the SDK token sent as x-beintoo-auth
     */
    public static void initGDPRCompliance(Activity activity, String appKey, int requestCode) {
        // Each call replaces the kept flow, so only the latest flow receives the permission
        // answer.
        gdprFlow = new ElnezoSDKImpl(activity, appKey, requestCode);
        gdprFlow.startGDPRFlow();
    }

    /**
     * Records consent without a dialog and sends it.
     */
    public static void userGaveGDPRConsent(Activity activity) {
        // A null key keeps the key stored by an earlier initGDPRCompliance; -1 never equals a
        // permission request code this flow starts.
        new ElnezoSDKImpl(activity, null, -1).userGaveConsent();
    }

    /**
     * The activity's onRequestPermissionsResult passes the answer to the permission request started
     * by initGDPRCompliance here: granted stores ACCEPTED, denied REFUSED.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers that arrive before any initGDPRCompliance call are ignored.
        if (gdprFlow != null) {
            gdprFlow.onPermissionResult(requestCode, grantResults);
        }
    }
}
