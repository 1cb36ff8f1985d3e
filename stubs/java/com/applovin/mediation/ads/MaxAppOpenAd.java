// Stand-in for AppLovin MAX (com.applovin.mediation.ads.MaxAppOpenAd): an app-open (splash) ad.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;

public class MaxAppOpenAd extends MaxFullscreenAd {
    public MaxAppOpenAd(String adUnitId, Context context) {
        super(adUnitId, MaxAdFormat.APP_OPEN);
    }

    public void showAd() {
        show();
    }
}
