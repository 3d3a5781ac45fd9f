/*
 * Decides when to ask the backend whether the device's country is covered, and records the answer.
 * A caller checks shouldCallCoverage with the stored status, builds the request with
 * prepareCoverageRequest and sends it through doCoverageCall. doCoverageCall writes the country,
 * the GDPR flag, the status and the next allowed call time to PersistenceManager, and
 * shouldCallCoverage later reads that time back. The status moves between UNCHECKED, PENDING and
 * CHECKED.
 */
package com.elnezo.cuebiqsdk.model.helper;

import com.elnezo.cuebiqsdk.api.APIHelper;
import com.elnezo.cuebiqsdk.api.CoverageRequest;
import com.elnezo.cuebiqsdk.api.CoverageResponse;
import com.elnezo.cuebiqsdk.model.ElnezoException;
import com.elnezo.cuebiqsdk.model.persistence.PersistenceManager;
import com.elnezo.cuebiqsdk.model.wrapper.GeoLocationStats;
import com.elnezo.cuebiqsdk.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class CoverageHelper {

    private APIHelper apiHelper;
    private PersistenceManager preferences;

    public CoverageHelper(APIHelper apiHelper, PersistenceManager preferences) {
        this.apiHelper = apiHelper;
        this.preferences = preferences;
    }

    /**
     * The flag order is fixed: after-coverage, ad-id opt-out, location on, Wi-Fi enabled, Wi-Fi
     * always scanning. For example, only location and scanning on gives "00101". Null stats give a
     * null map, which is passed on to the request as it is.
     */
    private Map<String, String> extractQueryParams(GeoLocationStats stats) {
        Map<String, String> params = null;
        if (stats != null) {
            params = new HashMap<>();
            StringBuilder bitmask = new StringBuilder();
            bitmask.append((stats.isAfterCoverage()) ? "1" : "0");
            bitmask.append((stats.isGAIDOptout()) ? "1" : "0");
            bitmask.append((stats.isLocationON()) ? "1" : "0");
            bitmask.append((stats.isWifiEnabled()) ? "1" : "0");
            bitmask.append((stats.isWifiAlwaysScanning()) ? "1" : "0");
            params.put("f", bitmask.toString());
            params.put("id", stats.getGoogleAid());
            params.put("os", "a");

            params.put("mcc", stats.getMcc());
            params.put("mnc", stats.getMnc());
        }
        return params;
    }

    public boolean doCoverageCall(CoverageRequest coverageRequest) throws ElnezoException {
        // An ElnezoException from the API propagates before any preference is written, so the
        // stored status stays unchanged.
        CoverageResponse coverage = apiHelper.coverage(coverageRequest);

        if (coverage.isSuccessful()) {
            preferences.saveCountry(coverage.getCountry());
            preferences.saveIsGDPRCountry(coverage.isGDPRCountry());
            if (coverage.isCountryOpen()) {
                preferences.setCoverageStatus(CoverageStatus.CHECKED);
                return true;
            }
            // For a closed country, shouldCallCoverage blocks another try until the server-given
            // delay, converted to milliseconds, has passed.
            preferences.setCoverageStatus(CoverageStatus.PENDING);

            long nextCheckMillis = System.currentTimeMillis() + Utils.fromMinutesToMills(coverage.getDelayInMinutes());
            preferences.saveNextCoverageCallsMills(nextCheckMillis);

        } else {
            // A failed response resets the status to UNCHECKED, so the next check calls again at
            // once.
            preferences.setCoverageStatus(CoverageStatus.UNCHECKED);
        }
        return false;
    }

    public CoverageRequest prepareCoverageRequest(String authentication, String packageName, GeoLocationStats geoLocationStats) {
        Map<String, String> header = new HashMap<>();
        header.put("x-beintoo-auth", authentication);
        header.put("x-elnezo-package", packageName);

        Map<String, String> queryParameters = extractQueryParams(geoLocationStats);

        return new CoverageRequest(header, queryParameters);
    }

    public boolean shouldCallCoverage(CoverageStatus coverageStatus) {
        // A null status makes the switch throw NullPointerException, and CHECKED never triggers
        // another call.
        switch (coverageStatus) {
            case UNCHECKED:
                return true;
            case PENDING:
                return (System.currentTimeMillis() > preferences.retrieveNextCoverageCallMills());
            default:
                return false;
        }
    }

    public enum CoverageStatus {
        UNCHECKED, PENDING, CHECKED;
    }
}
