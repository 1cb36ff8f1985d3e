package com.ixtafen.ads

import android.app.Activity
import androidx.core.content.edit
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.WrapAdListener

/**
 * Adds up the ad revenue under key (kept across launches); each time the sum reaches the threshold it logs
 * eventName with the sum to Firebase and starts again from 0.
 */
class TaichiRevenueWrapAdListener(
    inner: WrapAdListener,
    private val activity: Activity,
    private val analytics: FirebaseAnalytics,
    key: String,
    private val eventName: String,
    private val threshold: Float
) : WrapAdListener(inner) {
    private val prefKey = "sdkx_taichi_$key"

    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        val value = ad.revenue?.value ?: return
        val prefs = activity.prefs()
        val total = prefs.getFloat(prefKey, 0f) + value.toFloat()
        if (total >= threshold) {
            analytics.logEvent(eventName, bundleOf("value" to total.toDouble(), "currency" to "USD"))
            prefs.edit { putFloat(prefKey, 0f) }
        } else {
            prefs.edit { putFloat(prefKey, total) }
        }
    }
}
