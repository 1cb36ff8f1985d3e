package com.ixtafen.ad.card.listener;

import com.ixtafen.ad.card.info.AdInfo;

/**
 * Events of the ad card carousel: shown, an ad clicked, an ad brought to the front, closed.
 */
public interface OnNativeAdCardListener {
    void onShow();

    void onAdClick(AdInfo adInfo);

    void onAdSelect(AdInfo adInfo);

    void onClose();
}
