/*
 * Wraps an AppLovin MAX adaptive banner behind the sdkx AdListener callbacks, and can route loads
 * through an Amazon banner. In single-activity mode the MaxAdView is built once at construction,
 * and hide only makes it invisible. Otherwise show builds the view lazily on the current activity,
 * and hide destroys it. createBanner forwards the view's events to the listener and schedules
 * retries through BaseAd's handler. It shares pendingAction with hide, so a queued retry can be
 * cancelled.
 */
package com.ixtafen.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlin.math.pow

@SuppressLint("UnsafeOptInUsageError")
class BannerAd(
    val activity: Activity,
    adUnitId: String,
    amazonBannerId: String?,
    isAmazonTablet: Boolean = false,
    private val listener: AdListener
) : BaseAd(activity, adUnitId, listener) {

    /**
     * Any string other than "true" (ignoring case), including a missing one, gives false.
     */
    private val isSingleActivity = java.lang.Boolean.parseBoolean(getSdkXString("sdkX_single_activity"))

    /**
     * Non-null only when an Amazon id is given; loadAd then delegates to it instead of loading the
     * MAX view directly.
     */
    private var amazonBanner = amazonBannerId?.let { AmazonBanner(it, isAmazonTablet) }
    private var hasLoaded = false

    private val ad = Ad(AdType.BANNER, "applovinMax", adUnitId)
    /**
     * Mirrors the current view for getImpl; set by createBanner and cleared by hide in
     * multi-activity mode.
     */
    private val implHolder = AtomicReference<MaxAdView?>()
    private var impl: MaxAdView? = if (isSingleActivity) {
        createBanner()
    } else {
        null
    }


    /**
     * The one queued retry load, if any; reload replaces it and hide removes it from the handler.
     */
    private var pendingAction: Runnable? = null

    @SuppressLint("UnsafeOptInUsageError")
    private fun createBanner(activity: Activity = getCurrentActivity()): MaxAdView {
        hasLoaded = false
        // BaseAd's handler; inside the view's scope `handler` would be the view's own
        val adHandler = handler
        return MaxAdView(ad.adUnitId, activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppLovinSdkUtils.dpToPx(
                    activity, MaxAdFormat.BANNER.getAdaptiveSize(activity).height
                )
            ).apply {
                gravity = bannerGravity
            }
            setExtraParameter("adaptive_banner", "true")
            // Each paid impression is reported twice, as shown and as revenue, with the same ad
            // data.
            setRevenueListener {
                listener.onAdShown(it.toAd(it.revenue))
                listener.onAdRevenue(it.toAd(it.revenue))
            }
            setRequestListener { adUnitId: String ->
                listener.onAdRequest(ad.copy(adUnitId = adUnitId))
            }
            setListener(object : MaxAdViewAdListener {
                // Starts at initRetryCount and grows by one per failed load or display; a
                // successful load resets it.
                var retryAttempt = initRetryCount

                override fun onAdLoaded(ad: MaxAd) {
                    retryAttempt = initRetryCount
                    hasLoaded = true
                    listener.onAdLoaded(ad.toAd(ad.revenue))
                }

                // Retries with exponential backoff plus random jitter
                private fun reload(error: MaxError) {
                    // Delay is 2^min(maxRetryCount, retryAttempt) seconds times
                    // error.delayFactor(), plus 0–2 s of jitter. For example, retryAttempt 3 with
                    // a factor of 1 gives 8000 ms plus up to 2000 ms. The cap on the exponent
                    // stops the wait from growing.
                    val retryDelay = TimeUnit.SECONDS.toMillis(
                        2.0.pow(
                            min(maxRetryCount, retryAttempt++)
                        ).toLong()
                    ) * error.delayFactor() + (2000 * Math.random()).toLong()

                    // Only one retry stays pending: an earlier one is removed before the new one
                    // is posted.
                    pendingAction?.also {
                        adHandler.removeCallbacks(it)
                    }
                    pendingAction = Runnable {
                        // BannerAd's loadAd picks the Amazon or MAX path, and does nothing once
                        // impl is null.
                        this@BannerAd.loadAd()
                        pendingAction = null
                    }
                    adHandler.postDelayed(pendingAction!!, retryDelay)
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    reload(error)
                    val errorStr = "errCode:${error.code} msg:${error.message}"
                    listener.onAdFailedToLoad(this@BannerAd.ad, Exception(errorStr))
                }

                override fun onAdClicked(ad: MaxAd) {
                    listener.onAdClicked(ad.toAd())
                }

                override fun onAdHidden(ad: MaxAd) {
                    // Posted rather than called directly, so the reload runs after this callback
                    // returns.
                    adHandler.post {
                        this@BannerAd.loadAd()
                    }
                    listener.onAdClosed(ad.toAd())
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    reload(error)
                    val errorStr = "errCode:${error.code} msg:${error.message}"
                    listener.onAdFailedToShow(this@BannerAd.ad, Exception(errorStr))
                }

                override fun onAdDisplayed(ad: MaxAd) {}
                override fun onAdCollapsed(ad: MaxAd) {}
                override fun onAdExpanded(ad: MaxAd) {}
            })
            implHolder.set(this)
        }
    }

    override fun loadAd() {
        impl?.also {
            val amazonBanner = amazonBanner
            if (amazonBanner == null) {
                it.loadAd()
            } else {
                amazonBanner.loadAd(this)
            }
        }
    }

    override fun isLoaded(): Boolean = hasLoaded

    /**
     * Always reports COMPLETE because isShowable returns true; the callback fires as soon as the
     * UI work is posted, before the view is attached.
     */
    override fun show(callback: ((AdResult) -> Unit)?) {
        if (isShowable()) {
            // In multi-activity mode the banner goes on whichever activity is current at call
            // time.
            val activity = if (isSingleActivity) this.activity else getCurrentActivity()
            val newGravity = bannerGravity
            activity.runOnUiThread {
                var impl = this.impl
                // No view yet (first show, or after hide in multi-activity mode): build one and
                // start its first load.
                if (impl == null) {
                    impl = createBanner()
                    this.impl = impl
                    loadAd()
                }
                val layoutParams = impl.layoutParams as FrameLayout.LayoutParams
                if (impl.parent == null) {
                    layoutParams.gravity = newGravity
                    activity.addContentView(impl, layoutParams)
                    impl.bringToFront()
                    log("banner attach")
                }
                // Reassigning layoutParams makes the already-attached view re-layout with the new
                // gravity.
                if (layoutParams.gravity != newGravity) {
                    layoutParams.gravity = newGravity
                    impl.layoutParams = layoutParams
                }
                impl.visibility = View.VISIBLE
                impl.bringToFront()
                impl.startAutoRefresh()
            }
            callback?.invoke(AdResult.COMPLETE)
        } else {
            callback?.invoke(AdResult.FAIL)
        }
    }

    fun getImpl(): MaxAdView? = implHolder.get()

    private var bannerGravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM

    fun show(gravity: Int) {
        // The stored gravity is the argument combined with Gravity.CENTER; the log fires only when
        // that value changed and show completed.
        val g = gravity or Gravity.CENTER
        val isChanged = g != bannerGravity
        bannerGravity = g
        show { result ->
            if (isChanged && result == AdResult.COMPLETE) {
                log("banner gravity changed")
            }
        }
    }

    fun hide() {
        // Single-activity mode keeps the view for reuse: it is hidden and stops refreshing.
        if (isSingleActivity) {
            activity.runOnUiThread {
                impl?.visibility = View.GONE
                impl?.stopAutoRefresh()
            }
        } else if (impl != null) {
            // Cleared right away, so getImpl returns null even before the UI thread tears the view
            // down.
            implHolder.set(null)
            activity.runOnUiThread {
                pendingAction?.also {
                    handler.removeCallbacks(it)
                    pendingAction = null
                }
                // The view is detached, unhooked and destroyed; the next show builds a fresh one.
                impl?.also {
                    it.stopAutoRefresh()
                    (it.parent as ViewGroup?)?.also { parent ->
                        parent.removeView(it)
                    }
                    // The discarded view stops reporting to the listener and releases its ad.
                    it.setListener(null)
                    it.setRevenueListener(null)
                    it.destroy()
                }
                impl = null
            }
        }
    }

    private fun isShowable(): Boolean = true

}
