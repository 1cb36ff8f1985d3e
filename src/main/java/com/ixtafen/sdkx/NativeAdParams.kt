package com.ixtafen.sdkx

import android.view.ViewGroup
import com.ixtafen.ads.R

/**
 * Where and how a native ad shows; the default layout holds the seven views the ad binds.
 */
data class NativeAdParams(
    val alignBottom: Boolean,
    val marginVertical: Int,
    val layoutId: Int = R.layout.sdkx_native_ad,
    val width: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    val marginStart: Int = 0
)
