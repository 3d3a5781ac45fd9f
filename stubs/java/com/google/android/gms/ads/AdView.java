package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for AdMob's banner view com.google.android.gms.ads.AdView (play-services-ads is not served
 * by any registry). Written from the app's banner flows (MainActivity, WeatherNewsDialog): a view that
 * can be placed in a layout and asked to load. There is no ad server here, so it never shows an ad:
 * each loadAd reports onAdFailedToLoad(3, "no fill") to its listener, posted on the main thread as the
 * real SDK does, so the app hides the slot and goes on. It never grants anything.
 */
public class AdView extends FrameLayout {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Goes ahead even when no size or ad unit ID was set, unlike AdMob, which throws
        // IllegalStateException then.
        mainHandler.post(() -> {
            if (adListener != null) adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        });
    }
}
