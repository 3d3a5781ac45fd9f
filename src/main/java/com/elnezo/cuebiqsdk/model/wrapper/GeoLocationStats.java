/*
 * An immutable snapshot of the device state that ElnezoSDKImpl.collectStats builds before the
 * coverage call and that CoverageHelper reads through the getters.
 */
package com.elnezo.cuebiqsdk.model.wrapper;

/**
 * Device state sent with the coverage call (CoverageHelper turns it into query parameters).
 */
public class GeoLocationStats {

    /**
     * Taken from statusProvider.isCoverageVerified() when the snapshot is built.
     */
    private boolean afterCoverage;
    /**
     * Also false when no advertising id could be fetched.
     */
    private boolean gaidOptout;
    /**
     * True when either the GPS or the network location provider is enabled.
     */
    private boolean locationON;
    private boolean wifiEnabled;
    private boolean wifiAlwaysScanning;
    /**
     * Null when the advertising id could not be fetched.
     */
    private String googleAid;
    /**
     * The first three digits of the network operator, or null when the operator string is three
     * characters or shorter.
     */
    private String mcc;
    private String mnc;

    public GeoLocationStats(boolean afterCoverage, boolean gaidOptout, boolean locationON, boolean wifiEnabled,
                            boolean wifiAlwaysScanning, String googleAid, String mcc, String mnc) {
        this.afterCoverage = afterCoverage;
        this.gaidOptout = gaidOptout;
        this.locationON = locationON;
        this.wifiEnabled = wifiEnabled;
        this.wifiAlwaysScanning = wifiAlwaysScanning;
        this.googleAid = googleAid;
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public boolean isAfterCoverage() {
        return afterCoverage;
    }

    public boolean isGAIDOptout() {
        return gaidOptout;
    }

    public boolean isLocationON() {
        return locationON;
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public boolean isWifiAlwaysScanning() {
        return wifiAlwaysScanning;
    }

    public String getGoogleAid() {
        return googleAid;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }
}
