package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's com.google.android.gms.ads.AdRequest (play-services-ads is not served by any
 * registry): the request value passed to loadAd, built with new AdRequest.Builder().build().
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
