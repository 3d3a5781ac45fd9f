/*
 * Receives the outcome of an asynchronous coverage lookup, including whether it failed and whether
 * it came from a cache.
 */
package com.elnezo.cuebiqsdk.api;

public interface APICoverageResponseCallback {
    void onResult(boolean error, CoverageResponse coverageResponse, boolean isCache);
}
