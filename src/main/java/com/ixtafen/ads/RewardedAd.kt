/*
 * Wraps an AppLovin MAX rewarded ad behind BaseAd and forwards its revenue, request, load,
 * display, click and reward events to the AdListener. The ad unit id comes from findId, and each
 * id gets its own MaxRewardedAd instance with a fresh listener. loadAd clears the stored eCPM and
 * starts a load, either directly or on networkExecutor while checkNetwork is set. A failed load
 * retries after a backoff delay, while closing the ad or failing to show it reloads at once. show
 * calls the SDK only when the ad is ready; otherwise it passes FAIL to the callback.
 */
package com.ixtafen.ads

import android.app.Activity
import androidx.core.content.edit
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.EventEndPoint
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

class RewardedAd internal constructor(private val activity: Activity, adUnitId: String,
                                      private val listener: AdListener, ecpmLayers: List<Pair<Double, String>>? = null)
    : BaseAd(activity, adUnitId, listener, ecpmLayers) {
    private var firstId = findId()
    private var ad = Ad(AdType.VIDEO, "applovinMax", firstId)
    /**
     * Once the preference key exists this is true, so only a load that finds no stored value
     * writes the first eCPM and sets the user property.
     */
    private var hasSaveEcpm = activity.prefs().contains("sdkx_ecpm_1")

    private var impl = createAd(firstId)
    private fun createAd(adUnitId: String) = MaxRewardedAd.getInstance(adUnitId, activity).apply {
        val self = this@RewardedAd
        setRevenueListener { revenueAd -> listener.onAdRevenue(revenueAd.toAd(revenueAd.revenue)) }
        setRequestListener { id ->
            if (ad.adUnitId != id) log("video id change, before:${ad.adUnitId} after:$id")
            listener.onAdRequest(ad.copy(adUnitId = id))
        }
        setListener(object : MaxRewardedAdListener {
            // Set by onUserRewarded and cleared in onAdHidden, so closing reports REWARD only if a
            // reward arrived during that display.
            var reward = false
            var retryAttempt = self.initRetryCount
            override fun onAdLoaded(maxAd: MaxAd) {
                self.checkNetwork = false
                retryAttempt = self.initRetryCount
                self.setEcpm(maxAd.revenue)
                listener.onAdLoaded(maxAd.toAd(maxAd.revenue))
                if (!hasSaveEcpm) {
                    hasSaveEcpm = true
                    // Revenue is per impression, so times 1000 gives eCPM; revenue 0.002 stores
                    // 2.0.
                    val ecpm = maxAd.revenue.toFloat() * 1000
                    // "activity" here is the MaxRewardedAd's activity
                    activity.prefs().edit { putFloat("sdkx_ecpm_1", ecpm) }
                    SdkX.setUserProperty(EventEndPoint.YF, "ecpm_1", ecpm)
                }
            }

            // Retry with exponential backoff plus up to two seconds of jitter
            fun reload(error: MaxError) {
                // The exponent is capped at maxRetryCount while retryAttempt keeps counting; for
                // example, with retryAttempt 2 and maxRetryCount 5 the base delay is 4000 ms
                // before delayFactor and jitter are applied.
                val delayInterval = TimeUnit.SECONDS.toMillis(
                    2.0.pow(min(self.maxRetryCount, retryAttempt++).toDouble()).toLong()
                )
                val delayMillis = delayInterval * delayFactor(error) + (2000 * Math.random()).toLong()
                self.handler.postDelayed({ self.loadAd() }, delayMillis)
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                // The retry is scheduled before the failure is reported, and the report carries
                // the stored ad, not the failing adUnitId.
                reload(error)
                val message = "errCode:${error.code} msg:${error.message}"
                listener.onAdFailedToLoad(ad , Exception(message))
            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                val message = "errCode:${error.code} msg:${error.message}"
                listener.onAdFailedToShow(ad, Exception(message))
                sendResult(AdResult.FAIL)
                // The reload is posted to the handler, so it runs after this callback returns.
                handler.post { self.loadAd() }
            }

            override fun onAdDisplayed(maxAd: MaxAd) { listener.onAdShown(maxAd.toAd(maxAd.revenue)) }

            override fun onAdHidden(maxAd: MaxAd) {
                handler.post { self.loadAd() }
                listener.onAdClosed(maxAd.toAd())
                sendResult(if (reward) AdResult.REWARD else AdResult.COMPLETE)
                reward = false
            }

            override fun onAdClicked(maxAd: MaxAd) { listener.onAdClicked(maxAd.toAd()) }

            override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
                listener.onAdRewarded(maxAd.toAd())
                reward = true
            }
        })
    }

    override fun loadAd() {
        var id = findId()
        // A changed id destroys the old instance and builds a new one, which also resets reward
        // and retryAttempt.
        if (ad.adUnitId != id) {
            ad = ad.copy(adUnitId = id)
            impl.destroy()
            impl = createAd(id)
        }

        val run = {
            setEcpm(0.0)
            impl.loadAd()
        }
        // checkNetwork is cleared by onAdLoaded, so only loads before the first success go through
        // networkExecutor.
        if (checkNetwork) networkExecutor.execute(run)
        else run()
        log("video loadAd id:$id")
    }

    override fun show(callback: ((AdResult) -> Unit)?) {
        if (isLoaded()) {
            setOneshotCallback(callback)
            impl.showAd(activity)
        } else {
            callback?.invoke(AdResult.FAIL)
        }
    }

    override fun isLoaded(): Boolean = impl.isReady

    /**
     * A null or empty id falls back to this ad's adUnitId; ecpmLayers is not carried over unless
     * passed in.
     */
    fun clone(id: String? = null, ecpmLayers: List<Pair<Double, String>>? = null): RewardedAd = RewardedAd(activity, id?.takeIf { it.isNotEmpty() }
        ?: adUnitId, listener, ecpmLayers)
}
