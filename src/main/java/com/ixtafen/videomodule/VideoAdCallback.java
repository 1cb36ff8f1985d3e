/*
 * Implements the VideoAd callback with close and click handlers that take no action.
 */
package com.ixtafen.videomodule;

import com.ixtafen.videoad.VideoAd;

public final class VideoAdCallback implements VideoAd.Callback {
    @Override
    public final void onClose() {
        //关闭视屏时回调的函数
    }

    @Override
    public final void onClick() {
        //视屏点击跳转时回调的函数
    }
}
