// Stand-in for Amazon Publisher Services (com.amazon.device.ads.DTBAdRequest): a bid request for a slot; it bids once APS is set up (AdRegistration.getInstance), else fails; the answer is posted to the main looper.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize size;

    public void setSizes(DTBAdSize... sizes) {
        size = sizes.length > 0 ? sizes[0] : null;
    }

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AdRegistration.isInitialized()) callback.onFailure(new AdError("APS is not initialized"));
            else if (size == null) callback.onFailure(new AdError("No slot size"));
            else callback.onSuccess(new DTBAdResponse(size));
        });
    }
}
