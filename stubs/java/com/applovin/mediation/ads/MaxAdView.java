// Stand-in for AppLovin MAX (com.applovin.mediation.ads.MaxAdView): a banner view (a plain coloured strip). Loads answer from AppLovinInventory; a filled load counts one paid impression; callbacks are posted to the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinInventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MaxAdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final Map<String, Object> extraParameters = new ConcurrentHashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;
    /**
     * Starts false and nothing reloads on a timer here, while MAX banners refresh on their own by
     * default.
     */
    private boolean autoRefresh;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        setBackgroundColor(0xFF3F51B5);
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        extraParameters.put(key, value);
    }

    public Object getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        requestListener = listener;
    }

    public void loadAd() {
        if (destroyed) return;
        main.post(() -> {
            if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
            Double revenue = AppLovinInventory.request(adUnitId);
            if (listener == null) return;
            if (revenue == null) {
                listener.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
            } else {
                MaxAd ad = new MaxAd(MaxAdFormat.BANNER, adUnitId, "AppLovin", revenue, null);
                listener.onAdLoaded(ad);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    /**
     * Only sets the flag; this stub schedules no refresh.
     */
    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public boolean isAutoRefreshing() {
        return autoRefresh;
    }

    /** Releases the view's ad: it loads no more. */
    public void destroy() {
        destroyed = true;
        autoRefresh = false;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
