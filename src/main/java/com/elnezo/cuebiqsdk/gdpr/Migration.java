/*
 * Upgrades stored SDK preferences in place. migrate() first rewrites two flags that older data may
 * hold as booleans into ints (1 or 0). Then, if the stored version string differs from the
 * hard-coded one, it records that version and wipes every entry in the obscured store. The caller
 * supplies both stores, and all edits use asynchronous apply().
 */
package com.elnezo.cuebiqsdk.gdpr;

import android.content.SharedPreferences;

import com.elnezo.cuebiqsdk.utils.ObscuredSharedPreferences;

public class Migration {
    private static final String GDPR_HAS_COMPLIANCE = "q_gdpr_compliance_flow_already_run";
    private static final String IS_GDPR_COUNTRY = "q_is_gdpr_country";
    private static final String CURRENT_SDK_VERSION = "q_current_sdk_version";
    private SharedPreferences preferences;
    private ObscuredSharedPreferences obscuredPreferences;

    public Migration(SharedPreferences preferences, ObscuredSharedPreferences obscuredPreferences) {
        this.preferences = preferences;
        this.obscuredPreferences = obscuredPreferences;
    }

    /**
     * An absent version reads as "0", so a first run also counts as an update and clears the
     * obscured store.
     */
    private void checkSDKUpdatedVersion() {
        String currentVersion = preferences.getString(CURRENT_SDK_VERSION, "0");
        if (currentVersion == null || !currentVersion.equals("5.2.2")) {
            preferences.edit().putString(CURRENT_SDK_VERSION, "5.2.2").apply();
            obscuredPreferences.edit().clear().apply();
        }
    }

    /**
     * getInt throws ClassCastException when the key holds a boolean, and only then is the value
     * converted: true becomes 1 and false becomes 0. A missing key just returns -1 and nothing is
     * written, and a key already stored as an int is left as it is.
     */
    private void migrateComplianceStatus() {
        try {
            preferences.getInt(GDPR_HAS_COMPLIANCE, -1);
        } catch (Exception e) {
            int status = (preferences.getBoolean(GDPR_HAS_COMPLIANCE, false)) ?
                    1 : 0;
            preferences.edit().putInt(GDPR_HAS_COMPLIANCE, status).apply();
        }
    }

    private void migrateGDPRCountryStatus() {

        try {
            preferences.getInt(IS_GDPR_COUNTRY, -1);
        } catch (Exception e) {
            int status = (preferences.getBoolean(IS_GDPR_COUNTRY, false)) ?
                    1 : 0;
            preferences.edit().putInt(IS_GDPR_COUNTRY, status).apply();
        }

    }

    public void migrate() {
        migrateComplianceStatus();
        migrateGDPRCountryStatus();
        checkSDKUpdatedVersion();
    }
}
