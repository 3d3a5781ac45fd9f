package com.weather.live.today.channel.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Process-wide state of the home screen: its loaded ads, whether the lock-screen prompt was
 * shown, and the store link offered by the rate dialog.
 */
public class GlobalState {
    public static AdView bannerAdView;
    public static AdView pageAdView;
    public static AdView exitDialogAdView;
    public static InterstitialAd giftInterstitialAd;
    public static boolean lockScreenPrompted = false;
    public static String rateUrl = "https://play.google.com/store/apps/details?id=com.weather.live.today.channel.live.forecast";

    /**
     * Passes the minute tick (ACTION_TIME_TICK) on to the screens that show the time.
     */
    public static class TimeTicker {
        public static void onTimeTick() {
            TimeChangeRegistry.notifyChanged();
        }
    }
}
