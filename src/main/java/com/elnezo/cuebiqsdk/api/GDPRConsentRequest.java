/*
 * Builds the POST that sends a GDPRConsent's JSON to sdk/consent.
 */
package com.elnezo.cuebiqsdk.api;

import com.elnezo.cuebiqsdk.model.wrapper.GDPRConsent;
import com.elnezo.cuebiqsdk.utils.Utils;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST {server}/sdk/consent with the consent as JSON and the SDK token in x-beintoo-auth.
 */
public class GDPRConsentRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public final Request mRequest;

    public GDPRConsentRequest(String token, GDPRConsent consent) {
        Request.Builder builder = new Request.Builder()
                .url(Utils.serverUrl("sdk/consent"))
                .post(RequestBody.create(JSON, consent.toJSON()));
        // A null token, which happens when no app key was ever saved, sends the request without
        // the auth header.
        if (token != null) {
            builder.header("x-beintoo-auth", token);
        }
        mRequest = builder.build();
    }
}
