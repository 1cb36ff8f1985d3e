// Stand-in for Google Mobile Ads (com.google.android.gms.ads.appopen.AppOpenAd): an AdMob app-open ad. Every unit fills except those in `unfilled` (set by tests); an ad shows once (shown, then dismissed); callbacks are posted to the main looper.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    /** Ad units that get no fill (the stand-in's inventory). */
    public static final Set<String> unfilled = ConcurrentHashMap.newKeySet();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private AppOpenAd() {
    }

    /**
     * The context, request and orientation are ignored; only whether the ad unit is in unfilled
     * decides the outcome.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        main.post(() -> {
            if (unfilled.contains(adUnitId)) callback.onAdFailedToLoad(new LoadAdError(LoadAdError.NO_FILL, "No fill."));
            else callback.onAdLoaded(new AppOpenAd());
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        boolean again = shown;
        shown = true;
        main.post(() -> {
            FullScreenContentCallback cb = fullScreenContentCallback;
            if (cb == null) return;
            if (again) {
                cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            } else {
                cb.onAdShowedFullScreenContent();
                // Dismissal follows straight after showing, in the same posted task; in the SDK it
                // comes only when the user closes the ad.
                cb.onAdDismissedFullScreenContent();
            }
        });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError error) {
        }
    }
}
