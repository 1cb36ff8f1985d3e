// Stand-in for AppLovin MAX (com.applovin.mediation.MaxAdFormat): the ad formats.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public enum MaxAdFormat {
    BANNER, INTERSTITIAL, REWARDED, APP_OPEN, NATIVE;

    public String getLabel() {
        return name();
    }

    /** The adaptive banner size in dp: the screen's width, 50 high on phones, 90 on tablets. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        return new AppLovinSdkUtils.Size(context.getResources().getConfiguration().screenWidthDp,
                AppLovinSdkUtils.isTablet(context) ? 90 : 50);
    }
}
