/*
 * Wraps one MaxInterstitialAd and rebuilds it whenever findId picks a different unit id, turning
 * MAX callbacks into AdListener calls with Ad values. Loads go through networkExecutor until the
 * first success clears checkNetwork; failed loads retry with exponential backoff, and every hide
 * or display failure schedules a fresh load. show stores the caller's one-shot callback, which
 * sendResult fires with COMPLETE, REWARD or FAIL.
 */
package com.ixtafen.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * The interstitial slot, loaded and retried as RewardedAd is. Shown in place of a video, it reports REWARD on close.
 */
class InterstitialAd(private val activity: Activity, adUnitId: String, private val listener: AdListener,
                     ecpmLayers: List<Pair<Double, String>>? = null) : BaseAd(activity, adUnitId, listener, ecpmLayers) {
    /**
     * Must come before impl, because createAd's request listener copies it; findId picks the
     * starting unit id here.
     */
    private var ad = Ad(AdType.INTERSTITIAL, "applovinMax", findId())
    private var triggerRewardWhenClose = false
    private var impl = createAd(ad.adUnitId)

    private fun createAd(adUnitId: String) = MaxInterstitialAd(adUnitId, activity).apply {
        val self = this@InterstitialAd
        setRevenueListener { listener.onAdRevenue(it.toAd(it.revenue)) }
        setRequestListener { id -> listener.onAdRequest(ad.copy(adUnitId = id)) }
        setListener(object : MaxAdListener {
            // Kept per MAX object, so a new object made after an id change starts again from
            // initRetryCount.
            var retryAttempt = self.initRetryCount
            override fun onAdLoaded(maxAd: MaxAd) {
                self.checkNetwork = false
                retryAttempt = self.initRetryCount
                // The revenue becomes the slot's eCPM, which steers findId back to the top layer
                // and orders slots in compareTo.
                self.setEcpm(maxAd.revenue)
                listener.onAdLoaded(maxAd.toAd(maxAd.revenue))
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // The wait is 2^min(maxRetryCount, attempt) seconds: 1, 2 and 4 s for the first
                // three failures, capped at 64 s from the seventh on; a no-fill doubles it, and up
                // to 2 s of random jitter is added.
                val delay = TimeUnit.SECONDS.toMillis(2.0.pow(min(self.maxRetryCount, retryAttempt++)).toLong())
                handler.postDelayed({ self.loadAd() }, delay * error.delayFactor() + (2000 * Math.random()).toLong())
                listener.onAdFailedToLoad(ad, Exception("errCode:${error.code} msg:${error.message}"))
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                listener.onAdFailedToShow(ad, Exception("errCode:${error.code} msg:${error.message}"))
                // Cleared so a failed display cannot carry the reward flag into a later show.
                triggerRewardWhenClose = false
                sendResult(AdResult.FAIL)
                handler.post { self.loadAd() }
            }

            override fun onAdDisplayed(maxAd: MaxAd) = listener.onAdShown(maxAd.toAd(maxAd.revenue))

            override fun onAdHidden(maxAd: MaxAd) {
                // Posted, so the next load starts after this callback returns.
                handler.post { self.loadAd() }
                listener.onAdClosed(maxAd.toAd())
                // The flag is read before it is reset, so REWARD goes only to the show it was set
                // for.
                sendResult(if (triggerRewardWhenClose) AdResult.REWARD else AdResult.COMPLETE)
                triggerRewardWhenClose = false
            }

            override fun onAdClicked(maxAd: MaxAd) = listener.onAdClicked(maxAd.toAd())
        })
    }

    override fun loadAd() {
        val id = findId()
        // A different id needs a different MAX object; the old one is destroyed and replaced by
        // one with fresh listeners.
        if (ad.adUnitId != id) {
            ad = ad.copy(adUnitId = id)
            impl.destroy()
            impl = createAd(id)
        }
        // setEcpm(0.0) marks a load in progress, so if the load fails, the next findId moves to
        // the next lower layer.
        val run = {
            setEcpm(0.0)
            impl.loadAd()
        }
        // Until one load has succeeded, loads wait in networkExecutor for connectivity; after that
        // they run directly.
        if (checkNetwork) networkExecutor.execute(run) else run()
    }

    override fun isLoaded(): Boolean = impl.isReady

    override fun show(callback: ((AdResult) -> Unit)?) {
        if (isLoaded()) {
            setOneshotCallback(callback)
            impl.showAd(activity)
        } else {
            // Nothing is shown, so the reward flag is dropped and the callback gets FAIL at once.
            triggerRewardWhenClose = false
            callback?.invoke(AdResult.FAIL)
        }
    }

    /**
     * When set before show, the close of that show reports REWARD instead of COMPLETE.
     */
    fun setTriggerRewardWhenClose(trigger: Boolean) {
        triggerRewardWhenClose = trigger
    }

    /** A null or empty id keeps this ad's adUnitId. */
    fun clone(id: String? = null, ecpmLayers: List<Pair<Double, String>>? = null): InterstitialAd =
        InterstitialAd(activity, id?.takeIf { it.isNotEmpty() } ?: adUnitId, listener, ecpmLayers)
}
