package com.elnezo.cuebiqsdk.model.wrapper;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's GDPR choice as sent to the server: {"consent": true, "id": "<GAID or null>",
 * "package": "<app package>"}.
 */
public class GDPRConsent {

    private boolean consent;
    private String googleAid;
    private String packageName;

    public GDPRConsent(boolean consent, String googleAid, String packageName) {
        this.consent = consent;
        this.googleAid = googleAid;
        this.packageName = packageName;
    }

    public String toJSON() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("consent", consent);
        // null when no advertising id was available.
        json.put("id", googleAid);
        json.put("package", packageName);
        return new JSONObject(json).toString();
    }
}
