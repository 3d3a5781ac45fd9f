package com.elnezo.cuebiqsdk.model.listener;

import com.elnezo.cuebiqsdk.model.wrapper.GoogleAIDInfo;

/**
 * Result of GoogleAIDTask, delivered on the main thread.
 */
public interface GoogleAIDCallback {
    void onSuccess(GoogleAIDInfo info);

    /**
     * ElnezoSDKImpl continues on error too, without an advertising id.
     */
    void onError();
}
