/*
 * Reads and writes the coverage results. Country and the GDPR flag go to the plain preferences,
 * while the coverage state and the time of the next call go to the obscured store. CoverageHelper
 * and ElnezoSDKImpl share one instance built over the stores the constructor opened.
 */
package com.elnezo.cuebiqsdk.model.persistence;

import android.content.SharedPreferences;

import com.elnezo.cuebiqsdk.model.helper.CoverageHelper;
import com.elnezo.cuebiqsdk.utils.ObscuredSharedPreferences;

/**
 * Stores the coverage results. Country and GDPR flag go to the plain preferences under the keys
 * GDPRStatusProvider reads; the coverage state goes to the obscured preferences.
 */
public class PersistenceManager {

    private static final String COUNTRY = "q_country";
    private static final String IS_GDPR_COUNTRY = "q_is_gdpr_country";
    private static final String COVERAGE_STATUS = "q_coverage_status";
    private static final String NEXT_COVERAGE_CALL = "q_next_coverage_call_millis";

    private SharedPreferences preferences;
    private ObscuredSharedPreferences obscuredPreferences;

    public PersistenceManager(SharedPreferences preferences, ObscuredSharedPreferences obscuredPreferences) {
        this.preferences = preferences;
        this.obscuredPreferences = obscuredPreferences;
    }

    public void saveCountry(String country) {
        preferences.edit().putString(COUNTRY, country).apply();
    }

    public void saveIsGDPRCountry(boolean isGDPRCountry) {
        // The flag is stored as the int 1 or 0, not as a boolean, so readers of this key must use
        // getInt.
        preferences.edit().putInt(IS_GDPR_COUNTRY, isGDPRCountry ? 1 : 0).apply();
    }

    public void setCoverageStatus(CoverageHelper.CoverageStatus status) {
        // The enum is stored by name, so renaming a CoverageStatus constant changes what
        // retrieveCoverageStatus can read back.
        obscuredPreferences.edit().putString(COVERAGE_STATUS, status.name()).apply();
    }

    public CoverageHelper.CoverageStatus retrieveCoverageStatus() {
        // A missing key gives UNCHECKED. A stored name that is not a CoverageStatus constant makes
        // valueOf throw IllegalArgumentException.
        return CoverageHelper.CoverageStatus.valueOf(
                obscuredPreferences.getString(COVERAGE_STATUS, CoverageHelper.CoverageStatus.UNCHECKED.name()));
    }

    public void saveNextCoverageCallsMills(long millis) {
        // This is an absolute time in milliseconds, for example the current time plus
        // Utils.fromMinutesToMills(60), which adds 3,600,000.
        obscuredPreferences.edit().putLong(NEXT_COVERAGE_CALL, millis).apply();
    }

    public long retrieveNextCoverageCallMills() {
        // The default of 0, when nothing has been saved, is a time already in the past.
        return obscuredPreferences.getLong(NEXT_COVERAGE_CALL, 0L);
    }
}
