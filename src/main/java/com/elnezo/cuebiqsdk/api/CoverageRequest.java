/*
 * Builds the coverage GET: the server URL with path sdk/coverage, each query parameter appended in
 * the map's iteration order, and the given headers.
 */
package com.elnezo.cuebiqsdk.api;

import com.elnezo.cuebiqsdk.utils.Utils;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * GET {server}/sdk/coverage with the headers and query parameters CoverageHelper builds.
 */
public class CoverageRequest {

    public final Request mRequest;

    public CoverageRequest(Map<String, String> headers, Map<String, String> queryParams) {
        HttpUrl.Builder url = Utils.serverUrl("sdk/coverage").newBuilder();
        // A null map gives a URL with no query string.
        if (queryParams != null) {
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        mRequest = new Request.Builder()
                .url(url.build())
                .headers(Headers.of(headers))
                .get()
                .build();
    }
}
