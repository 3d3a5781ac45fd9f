package com.elnezo.cuebiqsdk.api;

/**
 * Result of sending the GDPR consent, delivered on the main thread.
 */
public interface GDPRConsentCallback {
    /**
     * Called once the server accepted the consent; ElnezoSDKImpl then stops resending.
     */
    void onSuccess();

    void onError();
}
