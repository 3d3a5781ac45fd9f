package com.weather.live.today.channel.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Process-wide state of the home screen: its loaded ads, whether the lock-screen prompt was
 * shown, and the store link the exit-time rate prompt would offer.
 */
public class GlobalState {
    /**
     * Static, so these live as long as the process and every screen shares them.
     */
    public static AdView bannerAdView;
    public static AdView pageAdView;
    public static AdView exitDialogAdView;
    public static InterstitialAd giftInterstitialAd;
    /**
     * Starts false in each new process.
     */
    public static boolean lockScreenPrompted = false;
    // Nothing in the app sets it, so the library's rate prompt stays off and back shows the exit dialog.
    public static String rateUrl;

    /**
     * Passes the minute tick (ACTION_TIME_TICK) on to the screens that show the time.
     */
    public static class TimeTicker {
        public static void onTimeTick() {
            // Every tick is passed on unfiltered, about once a minute.
            TimeChangeRegistry.notifyChanged();
        }
    }
}
