package com.elnezo.cuebiqsdk.gdpr;

/**
 * Receives the consent texts; fallback is true when the built-in texts are used.
 */
public interface GDPRTextProviderCallback {
    /**
     * Also called with fallback texts, which keep their default button labels.
     */
    void onResult(GDPRText text, boolean fallback);
}
