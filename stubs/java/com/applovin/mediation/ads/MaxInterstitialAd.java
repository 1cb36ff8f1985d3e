// Stand-in for AppLovin MAX (com.applovin.mediation.ads.MaxInterstitialAd): an interstitial ad.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;

public class MaxInterstitialAd extends MaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    /**
     * The activity goes unused in this stub.
     */
    public void showAd(Activity activity) {
        show();
    }
}
