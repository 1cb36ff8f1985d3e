/*
 * Loads a rewarded ad through Google Mobile Ads with a fixed ad unit string and shows it on an
 * activity. Loading stores the caller's listener in g and hands k to the SDK. f reports ready only
 * while i is non-null.
 */
package com.fyber.inneractive.sdk.dv.rewarded;

import android.app.Activity;

import com.fyber.inneractive.sdk.config.U;
import com.fyber.inneractive.sdk.config.global.r;
import com.fyber.inneractive.sdk.dv.i;
import com.fyber.inneractive.sdk.util.m;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.safedk.android.internal.special.SpecialsBridge;

// Rewarded ad loaded and shown through Google Mobile Ads.
public final class d extends com.fyber.inneractive.sdk.a_2 {
    public final a_2 k = new a_2(this);
    public final b l = new b(this);
    /**
     * Passed as the third argument to the rewarded show bridge call, alongside the activity.
     */
    public final c m_2 = new c(this);

    public d(U u, r rVar, i iVar) {
        super(u, rVar, iVar);
    }

    @Override
    public final void a(AdRequest adRequest, com.fyber.inneractive.sdk.dv.c cVar) {
        this.g = cVar;
        RewardedAd.load(m.a, "FyberRewarded", adRequest, this.k);
    }

    @Override
    public final boolean f() {
        return this.i != null;
    }

    @Override
    public final void a(com.fyber.inneractive.sdk.dv.interstitial.a_2 a_2, Activity activity) {
        this.j = a_2;
        Object obj = this.i;
        if (obj != null) {
            ((RewardedAd) obj).setFullScreenContentCallback(this.l);
            // l is attached before the show call, so the full-screen callback is in place when the
            // ad opens.
            SpecialsBridge.rewardedAdShow((RewardedAd) this.i, activity, this.m_2);
        }
    }

    @Override
    public final boolean d() {
        return true;
    }
}
