// Stand-in for AppLovin MAX (com.applovin.mediation.nativeAds.MaxNativeAd): the assets of a native ad.
package com.applovin.mediation.nativeAds;

public class MaxNativeAd {
    private final String title;
    private final String body;
    private final String callToAction;
    private final Double starRating;

    public MaxNativeAd(String title, String body, String callToAction, Double starRating) {
        this.title = title;
        this.body = body;
        this.callToAction = callToAction;
        this.starRating = starRating;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /** Null when the ad has no rating. */
    public Double getStarRating() {
        return starRating;
    }
}
