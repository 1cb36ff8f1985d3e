package com.ixtafen.sdkx

/**
 * Passes every call on to the inner listener; subclasses add their work to the calls they override.
 */
open class WrapAdListener(private val inner: AdListener) : AdListener {
    override fun onAdShown(ad: Ad) = inner.onAdShown(ad)
    override fun onAdClicked(ad: Ad) = inner.onAdClicked(ad)
    override fun onAdClosed(ad: Ad) = inner.onAdClosed(ad)
    override fun onAdRewarded(ad: Ad) = inner.onAdRewarded(ad)
    override fun onAdRevenue(ad: Ad) = inner.onAdRevenue(ad)
    override fun onAdFailedToShow(ad: Ad, error: Exception) = inner.onAdFailedToShow(ad, error)
    override fun onAdLoaded(ad: Ad) = inner.onAdLoaded(ad)
    override fun onAdFailedToLoad(ad: Ad, error: Exception) = inner.onAdFailedToLoad(ad, error)
    override fun onAdRequest(ad: Ad) = inner.onAdRequest(ad)
}
