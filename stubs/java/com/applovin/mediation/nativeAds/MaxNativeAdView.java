// Stand-in for AppLovin MAX (com.applovin.mediation.nativeAds.MaxNativeAdView): the binder's layout, filled with a native ad's assets when rendered.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        LayoutInflater.from(context).inflate(binder.layoutId, this, true);
    }

    /**
     * Only title, body, call to action and rating are filled; the icon, media and options views
     * stay empty, unlike MAX.
     */
    void render(MaxNativeAd ad) {
        setText(binder.titleTextViewId, ad.getTitle());
        setText(binder.bodyTextViewId, ad.getBody());
        setText(binder.callToActionButtonId, ad.getCallToAction());
        ViewGroup rating = findViewById(binder.starRatingContentViewGroupId);
        if (rating != null && ad.getStarRating() != null) {
            TextView stars = new TextView(getContext());
            stars.setText("\u2605 " + ad.getStarRating());
            rating.addView(stars);
        }
    }

    private void setText(int id, String text) {
        TextView view = findViewById(id);
        if (view != null && text != null) view.setText(text);
    }
}
