/*
 * Declares the network operations the SDK relies on: a coverage lookup in both blocking and
 * callback form, upload of a GDPR consent with a token, fetching of the disclaimer texts, and post
 * and echo calls.
 */
package com.elnezo.cuebiqsdk.api;

import com.elnezo.cuebiqsdk.gdpr.GDPRTextProviderCallback;
import com.elnezo.cuebiqsdk.model.ElnezoException;
import com.elnezo.cuebiqsdk.model.wrapper.GDPRConsent;
import com.elnezo.cuebiqsdk.model.wrapper.ServerResponseV2;

public interface APIHelper {
    CoverageResponse coverage(CoverageRequest request) throws ElnezoException;
    ServerResponseV2 post();
    void sendGDPRConsent(String token, GDPRConsent consent, GDPRConsentCallback callback);

    /**
     * Callback form of the blocking coverage lookup above, for callers that must not block their
     * thread.
     */
    void coverage(CoverageRequest request,
                  APICoverageResponseCallback callback);

    EchoResponse echo();

    void fetchDisclaimer(DisclaimerRequest disclaimerRequest,
                         GDPRTextProviderCallback callback);
}
