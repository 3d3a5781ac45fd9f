package com.elnezo.cuebiqsdk.model;

/**
 * Checked failure of an SDK server call.
 */
public class ElnezoException extends Exception {

    /**
     * ElnezoSDKImpl only logs this message, and the flow goes on.
     */
    public ElnezoException(String message) {
        super(message);
    }
}
