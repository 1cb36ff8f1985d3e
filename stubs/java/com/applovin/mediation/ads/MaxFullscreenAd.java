// Stand-in for AppLovin MAX: the common part of its fullscreen ads (rewarded, interstitial, app-open). Loads answer from AppLovinInventory; a show reports displayed, revenue paid and hidden; all callbacks are posted to the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinInventory;

public abstract class MaxFullscreenAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;
    private volatile MaxAd loaded;
    private boolean loading;
    private boolean destroyed;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        requestListener = listener;
    }

    public boolean isReady() {
        return loaded != null;
    }

    /** A load while one runs is ignored. */
    public void loadAd() {
        if (loading || destroyed) return;
        loading = true;
        main.post(() -> {
            loading = false;
            if (destroyed) return;
            if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
            Double revenue = AppLovinInventory.request(adUnitId);
            if (revenue == null) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
            } else {
                loaded = new MaxAd(format, adUnitId, "AppLovin", revenue, null);
                if (listener != null) listener.onAdLoaded(loaded);
            }
        });
    }

    /**
     * Nothing is drawn in this stub: displayed, revenue paid and hidden follow in one posted task,
     * where MAX shows a full-screen ad until the user closes it.
     */
    void show() {
        MaxAd ad = loaded;
        loaded = null;
        main.post(() -> {
            if (listener == null) return;
            if (ad == null) {
                listener.onAdDisplayFailed(new MaxAd(format, adUnitId, "AppLovin", 0, null), new MaxError(MaxError.NOT_READY, "Ad not ready"));
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            onWatched(ad);
            listener.onAdHidden(ad);
        });
    }

    /** The user has watched the ad to its end. */
    void onWatched(MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        loaded = null;
    }
}
