package com.elnezo.cuebiqsdk.api;

import com.elnezo.cuebiqsdk.utils.Utils;

import okhttp3.Request;

/**
 * GET {server}/sdk/disclaimer; the answer is read by GDPRText.fromJson.
 */
public class DisclaimerRequest {

    public final Request mRequest;

    public DisclaimerRequest() {
        // Unlike the consent request, this one carries no auth header.
        mRequest = new Request.Builder()
                .url(Utils.serverUrl("sdk/disclaimer"))
                .get()
                .build();
    }
}
