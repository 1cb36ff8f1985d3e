/*
 * Wraps another listener: each revenue callback is forwarded first, then logged only when the ad
 * carries a revenue.
 */
package com.ixtafen.ads

import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.WrapAdListener

/** Logs each paid impression to Firebase as an ad_impression event with its revenue. */
class ARORevenueWrapAdListener(inner: WrapAdListener, private val analytics: FirebaseAnalytics) : WrapAdListener(inner) {
    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        // A null revenue returns here, after the inner listener has already been told.
        val revenue = ad.revenue ?: return
        // The platform is fixed as appLovin, and the format is the ad type's enum name.
        analytics.logEvent("ad_impression", bundleOf(
            "ad_platform" to "appLovin", "ad_source" to ad.networkName, "ad_format" to ad.type.name,
            "ad_unit_name" to ad.adUnitId, "value" to revenue.value, "currency" to revenue.currency
        ))
    }
}
