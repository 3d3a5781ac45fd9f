package com.weather.live.today.channel.utils;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.weather.live.today.channel.R;

/**
 * Builds and loads the app's AdMob banners and interstitials.
 */
public class AdLoader {

    /**
     * The context is not used. Every banner and interstitial gets the same plain request.
     */
    public static AdRequest buildAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    /** A gift interstitial with the open-app ad unit; the caller sets its listener and loads it. */
    public static InterstitialAd createInterstitialAd(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_open_app));
        return interstitialAd;
    }

    /**
     * The listener is set before loadAd, so the load's own callbacks reach it. Loading starts
     * before this returns.
     */
    public static InterstitialAd loadInterstitialAd(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(buildAdRequest(context));
        return interstitialAd;
    }

    public static AdView loadBannerAd(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, AdSize.BANNER, adUnitId, listener);
    }

    public static AdView loadMediumBannerAd(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, AdSize.MEDIUM_RECTANGLE, adUnitId, listener);
    }

    /** Loads a banner of the given ad unit into the container, replacing what it showed. */
    public static void loadAd(ViewGroup container, String adUnitId) {
        // No listener is set, so a failed load goes unreported. The view is placed before its ad
        // arrives.
        addAdView(container, loadAdView(container.getContext(), AdSize.BANNER, adUnitId, null));
    }

    /**
     * Moves an ad view into the container as its only child. Nothing happens while no ad view has
     * been loaded.
     */
    public static void addAdView(ViewGroup container, AdView adView) {
        if (adView == null) {
            return;
        }
        // A view can have only one parent. Adding a view that is still attached elsewhere throws
        // IllegalStateException.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Clears earlier ads so that this view is the only child.
        container.removeAllViews();
        container.addView(adView);
    }

    private static AdView loadAdView(Context context, AdSize adSize, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        if (listener != null) {
            adView.setAdListener(listener);
        }
        adView.loadAd(buildAdRequest(context));
        return adView;
    }
}
