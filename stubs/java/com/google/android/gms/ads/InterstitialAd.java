package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AdMob's com.google.android.gms.ads.InterstitialAd (play-services-ads is not served by
 * any registry). Written from its callers in MainActivity (open-app, exit and gift interstitials).
 * There is no ad server here: each loadAd reports onAdFailedToLoad(3, "no fill"), posted on the main
 * thread as the real SDK does, so isLoaded() stays false, show() shows nothing, and the splash, exit
 * and gift flows carry on without an ad. It never grants anything.
 */
public class InterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Goes ahead even when no ad unit ID was set, unlike AdMob, which throws
        // IllegalStateException then.
        mainHandler.post(() -> {
            if (adListener != null) adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        });
    }

    /** No load ever succeeds here. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the loaded ad; as none is ever loaded, there is nothing to show. */
    public void show() {
    }
}
