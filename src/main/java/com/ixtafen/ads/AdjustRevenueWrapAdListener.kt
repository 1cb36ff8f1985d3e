/*
 * Wraps another listener; each revenue callback is forwarded before anything is sent to Adjust.
 */
package com.ixtafen.ads

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.WrapAdListener

/** Reports each paid impression's revenue to Adjust. */
class AdjustRevenueWrapAdListener(inner: WrapAdListener) : WrapAdListener(inner) {
    override fun onAdRevenue(ad: Ad) {
        super.onAdRevenue(ad)
        // An ad with no revenue stops here, already forwarded.
        val revenue = ad.revenue ?: return
        // The source string tells Adjust which mediation SDK the revenue came from.
        Adjust.trackAdRevenue(AdjustAdRevenue("applovin_max_sdk").apply {
            setRevenue(revenue.value, revenue.currency)
            setAdRevenueNetwork(ad.networkName)
            setAdRevenueUnit(ad.adUnitId)
        })
    }
}
