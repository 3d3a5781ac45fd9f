/*
 * Parses a coverage answer body into optional CoverageSettings. Malformed JSON gives null, not an
 * exception.
 */
package com.elnezo.cuebiqsdk.model.wrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A coverage answer: {"cs": {"d": 60, "country": "GB", "isGDPRCountry": true, "isCountryOpen": true}}.
 */
public class ServerResponseV2 {

    private CoverageSettings coverageSettings;

    /**
     * Returns null when the body is not JSON.
     */
    public static ServerResponseV2 fromJSON(String body) {
        try {
            JSONObject json = new JSONObject(body);
            ServerResponseV2 response = new ServerResponseV2();
            // A missing or non-object "cs" leaves the settings null, and the response is still
            // returned with hasCoverageSettings false.
            JSONObject cs = json.optJSONObject("cs");
            if (cs != null) {
                // A missing or wrongly typed field makes the getter throw JSONException, so the
                // whole parse returns null rather than a partial result.
                response.coverageSettings = new CoverageSettings(cs.getInt("d"), cs.getString("country"),
                        cs.getBoolean("isGDPRCountry"), cs.getBoolean("isCountryOpen"));
            }
            return response;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean hasCoverageSettings() {
        return coverageSettings != null;
    }

    public CoverageSettings getCoverageSettings() {
        return coverageSettings;
    }
}
