package com.elnezo.cuebiqsdk.model.wrapper;

/**
 * Used to store advertising id and opt-out info.
 */
public class GoogleAIDInfo {

    /**
     * The id may be null only if a caller passes null; GoogleAIDTask never creates one with a null
     * id.
     */
    private String id;
    private boolean isOptOut;

    public GoogleAIDInfo(String id, boolean isOptOut) {
        this.id = id;
        this.isOptOut = isOptOut;
    }

    public String getId() {
        return id;
    }

    public boolean isOptOut() {
        return isOptOut;
    }

}
