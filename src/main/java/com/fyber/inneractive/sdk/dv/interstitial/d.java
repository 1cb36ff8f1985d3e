/*
 * Loads an interstitial through Google Mobile Ads with a fixed ad unit string and shows it on an
 * activity. Loading stores the caller's listener in g and hands k to the SDK. f reports ready only
 * while i is non-null. Showing stores j, attaches l, then shows.
 */
package com.fyber.inneractive.sdk.dv.interstitial;

import android.app.Activity;

import com.fyber.inneractive.sdk.config.U;
import com.fyber.inneractive.sdk.config.global.r;
import com.fyber.inneractive.sdk.dv.i;
import com.fyber.inneractive.sdk.util.m;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.safedk.android.internal.special.SpecialsBridge;

// Interstitial ad loaded and shown through Google Mobile Ads.
public final class d extends com.fyber.inneractive.sdk.a_2 {
    /**
     * Given to InterstitialAd.load as its load callback.
     */
    public final b k = new b(this);
    public final c l = new c(this);

    public d(U u, r rVar, i iVar) {
        super(u, rVar, iVar);
    }

    @Override
    public final void a(AdRequest adRequest, com.fyber.inneractive.sdk.dv.c cVar) {
        this.g = cVar;
        InterstitialAd.load(m.a, "FyberInterstitial", adRequest, this.k);
    }

    @Override
    public final boolean f() {
        return this.i != null;
    }

    @Override
    public final void a(a_2 a_2, Activity activity) {
        this.j = a_2;
        Object obj = this.i;
        // With i null, showing does nothing beyond storing j.
        if (obj != null) {
            ((InterstitialAd) obj).setFullScreenContentCallback(this.l);
            SpecialsBridge.interstitialAdShow((InterstitialAd) this.i, activity);
        }
    }

    @Override
    public final boolean d() {
        return true;
    }
}
