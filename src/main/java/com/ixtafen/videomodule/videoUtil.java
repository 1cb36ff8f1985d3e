/*
 * Shows a video ad, passing a fresh VideoAdCallback for each call.
 */
package com.ixtafen.videomodule;

import android.content.Context;

import com.ixtafen.videoad.VideoAd;

public class videoUtil {

    public void showVideo(Context context) {
        VideoAd.show(context, new VideoAdCallback());
    }
}
