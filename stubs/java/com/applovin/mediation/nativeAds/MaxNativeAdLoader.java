// Stand-in for AppLovin MAX (com.applovin.mediation.nativeAds.MaxNativeAdLoader): loads native ads (answers from AppLovinInventory, callbacks posted to the main looper) and renders them; a render counts one paid impression.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinInventory;

public class MaxNativeAdLoader {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void loadAd() {
        main.post(() -> {
            Double revenue = AppLovinInventory.request(adUnitId);
            if (listener == null) return;
            if (revenue == null) {
                listener.onNativeAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
            } else {
                // Every fill gets the same made-up assets here, not a network's creative.
                MaxNativeAd assets = new MaxNativeAd("Native ad", "An ad for " + adUnitId, "Install", 4.5);
                listener.onNativeAdLoaded(null, new MaxAd(MaxAdFormat.NATIVE, adUnitId, "AppLovin", revenue, assets));
            }
        });
    }

    public boolean render(MaxNativeAdView view, MaxAd ad) {
        if (ad.getNativeAd() == null) return false;
        view.render(ad.getNativeAd());
        if (revenueListener != null) main.post(() -> revenueListener.onAdRevenuePaid(ad));
        return true;
    }

    /**
     * Does nothing here; MAX frees the ad's resources.
     */
    public void destroy(MaxAd ad) {
    }
}
