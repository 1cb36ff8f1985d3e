package com.ixtafen.sdkx;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The SDK's ad calls, implemented by com.ixtafen.ads.Ads. Java, so that Kotlin callers can use property syntax
 * (ads.adListener = …, ads.bannerHeight).
 */
public interface AdsComponent {
    void setAdListener(AdListener adListener);

    /** The listener is kept by the implementation and not handed back. */
    default AdListener getAdListener() {
        return null;
    }

    boolean hasAd(AdType type);

    void showAd(AdType type, Function1<? super AdResult, Unit> callback);

    default void showAd(AdType type) {
        showAd(type, null);
    }

    void showBanner(int gravity);

    void hideBanner();

    int getBannerHeight();

    void showDebugger(Activity activity);

    void showNative(NativeAdParams params);

    void hideNative();

    /** Null disables every type. */
    void disableAd(AdType type);

    void skipSplashAdOnce();
}
