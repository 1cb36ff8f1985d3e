package com.ixtafen.ads

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize

/**
 * Runs the Amazon bid for a banner slot, hands its answer to the MAX banner view, then loads the view.
 */
class AmazonBanner(private val slotId: String, private val isTablet: Boolean) {
    fun loadAd(banner: BannerAd) {
        val size = if (isTablet) DTBAdSize(728, 90, slotId) else DTBAdSize(320, 50, slotId)
        DTBAdRequest().apply { setSizes(size) }.loadAd(object : DTBAdCallback {
            override fun onSuccess(response: DTBAdResponse) {
                banner.getImpl()?.apply { setLocalExtraParameter("amazon_ad_response", response) }?.loadAd()
            }

            override fun onFailure(error: AdError) {
                banner.getImpl()?.apply { setLocalExtraParameter("amazon_ad_error", error) }?.loadAd()
            }
        })
    }
}
