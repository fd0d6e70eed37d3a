/* Stand-in for AdMob's interstitial ad, an ad service not had here (see README): no ad ever loads. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Does nothing, unlike AdMob's, which requests an ad.
     */
    public void loadAd(AdRequest request) {
    }

    /** Never, so show is never reached. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
