/*
 * Callbacks for ad events. Implementers must handle showing, clicks, closing, rewards, revenue and
 * show failures, while the load and request callbacks do nothing by default.
 */
package com.ixtafen.sdkx

interface AdListener {
    fun onAdShown(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onAdClosed(ad: Ad)
    fun onAdRewarded(ad: Ad)
    fun onAdRevenue(ad: Ad)
    fun onAdFailedToShow(ad: Ad, error: Exception)
    fun onAdLoaded(ad: Ad) {}
    fun onAdFailedToLoad(ad: Ad, error: Exception) {}
    fun onAdRequest(ad: Ad) {}
}
