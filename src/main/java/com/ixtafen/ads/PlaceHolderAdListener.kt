package com.ixtafen.ads

import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener

/**
 * The innermost listener of the ads: passes every call on to the app's listener, once the app has set one.
 */
class PlaceHolderAdListener : AdListener {
    @Volatile
    private var adListener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    override fun onAdShown(ad: Ad) { adListener?.onAdShown(ad) }
    override fun onAdClicked(ad: Ad) { adListener?.onAdClicked(ad) }
    override fun onAdClosed(ad: Ad) { adListener?.onAdClosed(ad) }
    override fun onAdRewarded(ad: Ad) { adListener?.onAdRewarded(ad) }
    override fun onAdRevenue(ad: Ad) { adListener?.onAdRevenue(ad) }
    override fun onAdFailedToShow(ad: Ad, error: Exception) { adListener?.onAdFailedToShow(ad, error) }
    override fun onAdLoaded(ad: Ad) { adListener?.onAdLoaded(ad) }
    override fun onAdFailedToLoad(ad: Ad, error: Exception) { adListener?.onAdFailedToLoad(ad, error) }
    override fun onAdRequest(ad: Ad) { adListener?.onAdRequest(ad) }
}
