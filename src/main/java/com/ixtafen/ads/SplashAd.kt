package com.ixtafen.ads

import android.app.Activity
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback
import java.util.Date

class SplashAd internal constructor(private val activity: Activity ,
                                       adUnitId: String, private val listener: AdListener)
    : BaseAd(activity, adUnitId, listener) {
    internal var appOpenAd: AppOpenAd? = null
    private var isLoadingAd = false
    var isShowingAd = false
    private var loadTime: Long = 0
    private var autoShowTimeLimit: Long = 0L
    internal val ad: Ad = Ad(AdType.SPLASH, "admob", adUnitId)

    /**
     * Load an ad.
     */
    override fun loadAd() {
        // This guard stops duplicate requests. Calling again while a request is in flight, or
        // while an unexpired ad is held, does nothing.
        if (isLoadingAd || isAdAvailable()) {
            return
        }
        isLoadingAd = true
        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            activity,
            ad.adUnitId,
            request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            object : AppOpenAdLoadCallback() {
                /**
                 * Called when an app open ad has loaded.
                 *
                 * @param ad the loaded app open ad.
                 */
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    isLoadingAd = false
                    loadTime = Date().time
                    listener.onAdLoaded(this@SplashAd.ad)
                    // The ad auto-shows only if it loads inside the showDelay window. Zeroing the
                    // limit makes that happen at most once per showDelay call.
                    if (System.currentTimeMillis() < autoShowTimeLimit) {
                        autoShowTimeLimit = 0L
                        show()
                    }
                }

                /**
                 * Called when an app open ad has failed to load.
                 *
                 * @param loadAdError the error.
                 */
                override fun onAdFailedToLoad(
                    loadAdError: LoadAdError
                ) {
                    // Nothing retries automatically here. Clearing the flag only lets the next
                    // loadAd or show call request again.
                    isLoadingAd = false
                    val message = "code:${loadAdError.code} msg:${loadAdError.message}"
                    listener.onAdFailedToLoad(ad, Exception(message))
                }
            })
    }

    /** Check if the ad was loaded less than the given number of hours ago.  */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour = 3600000
        // Int times Long gives Long. For 4 hours that is 3,600,000 × 4 = 14,400,000 ms.
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /** Check if ad exists and can be shown.  */
    private fun isAdAvailable(): Boolean {
        // A held ad older than 4 hours counts as unavailable, so the next loadAd replaces it.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)
    }

    /**
     * Show the ad if one isn't already showing.
     *
     */
    override fun show(callback: ((AdResult) -> Unit)?) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            callback?.invoke(AdResult.FAIL)
            return
        }

        // If the app open ad is not available yet, load the ad and report failure.
        if (!isAdAvailable()) {
            // If a request is already in flight, loadAd returns early, so this only reports FAIL.
            loadAd()
            callback?.invoke(AdResult.FAIL)
            return
        }

        // COMPLETE is sent before the ad is shown. A later display failure reaches only the
        // listener, not this callback.
        callback?.invoke(AdResult.COMPLETE)
        activity.runOnUiThread {
            appOpenAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Clearing the ad makes isAdAvailable false, so the loadAd below fetches a new
                    // one.
                    appOpenAd = null
                    isShowingAd = false
                    listener.onAdClosed(ad)
                    loadAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    appOpenAd = null
                    isShowingAd = false
                    listener.onAdFailedToShow(ad, Exception("code:${adError.code} msg:${adError.message}"))
                    loadAd()
                }

                override fun onAdShowedFullScreenContent() {
                    listener.onAdShown(ad)
                }
            }
            // This is set on the UI thread before show, so a second show call reports FAIL instead
            // of showing twice.
            isShowingAd = true
            appOpenAd!!.show(activity)
        }
    }

    override fun isLoaded(): Boolean = isAdAvailable()

    fun showDelay(maxDelay: Long) {
        // maxDelay is in milliseconds from now.
        autoShowTimeLimit = System.currentTimeMillis() + maxDelay
    }
}
