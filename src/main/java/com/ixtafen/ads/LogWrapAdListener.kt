/*
 * Wraps another listener and writes one log line for each of the nine callbacks it overrides,
 * naming the event and the Ad, plus the error message for the two failure events, then forwards
 * the same arguments unchanged.
 */
package com.ixtafen.ads

import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.WrapAdListener

/** Logs every ad event before passing it on. */
class LogWrapAdListener(inner: AdListener) : WrapAdListener(inner) {
    /**
     * also runs the log before the call, so the line is written before the inner listener handles
     * the event.
     */
    override fun onAdShown(ad: Ad) = super.onAdShown(ad.also { log("onAdShown $it") })
    override fun onAdClicked(ad: Ad) = super.onAdClicked(ad.also { log("onAdClicked $it") })
    override fun onAdClosed(ad: Ad) = super.onAdClosed(ad.also { log("onAdClosed $it") })
    override fun onAdRewarded(ad: Ad) = super.onAdRewarded(ad.also { log("onAdRewarded $it") })
    override fun onAdRevenue(ad: Ad) = super.onAdRevenue(ad.also { log("onAdRevenue $it") })
    /**
     * Only the error's message goes to the log; the whole Exception is still passed on.
     */
    override fun onAdFailedToShow(ad: Ad, error: Exception) = super.onAdFailedToShow(ad.also { log("onAdFailedToShow $it ${error.message}") }, error)
    override fun onAdLoaded(ad: Ad) = super.onAdLoaded(ad.also { log("onAdLoaded $it") })
    override fun onAdFailedToLoad(ad: Ad, error: Exception) = super.onAdFailedToLoad(ad.also { log("onAdFailedToLoad $it ${error.message}") }, error)
    override fun onAdRequest(ad: Ad) = super.onAdRequest(ad.also { log("onAdRequest $it") })
}
