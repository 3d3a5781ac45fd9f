/*
 * Persists GDPR state in SharedPreferences: whether the consent upload succeeded, the user's
 * compliance answer, and whether GDPR applies to the user's country. Three-state values are stored
 * as ints, where -1 (the key is absent) means unknown, 1 means yes and any other value means no.
 */
package com.elnezo.cuebiqsdk.gdpr;

import android.content.SharedPreferences;

public class GDPRStatusProvider {

    private static final String IS_GDPR_COUNTRY = "q_is_gdpr_country";
    private static final String GDPR_CONSENT_SENT_SUCCESFULLY = "q_gdpr_consent_sent_successfully";
    private static final String GDPR_HAS_COMPLIANCE = "q_gdpr_compliance_flow_already_run";
    private static final String COUNTRY = "q_country";
    private SharedPreferences preferences;

    public GDPRStatusProvider(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Coverage counts as verified once any country string is stored. No method in this class
     * writes COUNTRY or IS_GDPR_COUNTRY.
     */
    public boolean isCoverageVerified() {
        return preferences.getString(COUNTRY, null) != null;
    }

    public boolean isConsentSentSuccessfully() {
        return preferences.getBoolean(GDPR_CONSENT_SENT_SUCCESFULLY, false);
    }

    public GDPRComplianceStatus complianceStatus() {
        // For example, a stored 0 gives REFUSED and a missing key gives UNKNOWN.
        int hasCompliance = preferences.getInt(GDPR_HAS_COMPLIANCE, -1);
        if (hasCompliance == -1)
            return GDPRComplianceStatus.UNKNOWN;
        if (hasCompliance == 1)
            return GDPRComplianceStatus.ACCEPTED;
        return GDPRComplianceStatus.REFUSED;
    }

    public CountryGDPRStatus GDPRCountryStatus() {
        int isGDPRCountry = preferences.getInt(IS_GDPR_COUNTRY, -1);
        if (isGDPRCountry == -1)
            return CountryGDPRStatus.UNKNOWN;
        if (isGDPRCountry == 1)
            return CountryGDPRStatus.APPLICABLE;
        return CountryGDPRStatus.NOT_APPLICABLE;
    }

    public void setCompliance(boolean hasCompliance) {
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        preferences.edit().putInt(GDPR_HAS_COMPLIANCE, hasCompliance ? 1 : 0).apply();
    }

    public void setConsentSentSuccessfully(boolean status) {
        preferences.edit().putBoolean(GDPR_CONSENT_SENT_SUCCESFULLY, status).apply();
    }

}
