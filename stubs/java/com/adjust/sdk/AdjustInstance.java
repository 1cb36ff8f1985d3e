// Stand-in for Adjust (com.adjust.sdk.AdjustInstance): the default instance, which takes the install referrer.
package com.adjust.sdk;

import android.content.Context;

public class AdjustInstance {
    AdjustInstance() {
    }

    public void sendReferrer(String referrer, Context context) {
        Adjust.referrers.add(referrer);
    }
}
