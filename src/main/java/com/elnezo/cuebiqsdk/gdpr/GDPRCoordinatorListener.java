package com.elnezo.cuebiqsdk.gdpr;

/**
 * Receives the user's decision from a consent dialog.
 */
public interface GDPRCoordinatorListener {
    /**
     * false stores a refusal; true may still lead to the location permission request.
     */
    void consentDecisionGiven(boolean consent);
}
