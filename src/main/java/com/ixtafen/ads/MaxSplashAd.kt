/*
 * Wraps an AppLovin MAX app-open ad as a splash ad and reports its load, show, click, close and
 * revenue events to the shared AdListener. The ad loads as soon as the object is built. It reloads
 * itself after it is closed or fails to load. The isLoading flag keeps loadAd() from sending a
 * second request while one is pending. An ON_STOP followed by ON_START on the process lifecycle
 * shows the ad again on return to the foreground. showDelay() can also have a load that arrives in
 * time shown at once.
 */
package com.ixtafen.ads

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType

internal class MaxSplashAd(private val activity: Activity, adUnitId: String, private val listener: AdListener) : BaseAd(activity, adUnitId, listener), LifecycleEventObserver {

	private val ad = Ad(AdType.SPLASH, "applovinMax", adUnitId)
	/**
	 * Starts true because the init block has already sent the first request.
	 */
	private var isLoading = true
	/**
	 * A deadline in epoch milliseconds, where 0 means no auto-show is pending.
	 */
	private var autoShowTimeLimit = 0L
	private var shouldShowSplashAd = false
	private var impl: MaxAppOpenAd

	init {
		impl = MaxAppOpenAd(adUnitId, activity.applicationContext).apply {
			setRevenueListener { ad ->
				listener.onAdRevenue(ad.toAd(ad.revenue))
			}
			setRequestListener {
				listener.onAdRequest(this@MaxSplashAd.ad.copy(requestId = it))
			}
			setListener(object : MaxAdListener {
				override fun onAdLoaded(ad: MaxAd) {
					isLoading = false
					listener.onAdLoaded(ad.toAd(ad.revenue))
					// For example, showDelay(3000) at t=10000 sets the limit to 13000. A load at
					// 12000 shows the ad, but a load at 14000 does not, and the limit resets to 0
					// so it fires at most once.
					if (System.currentTimeMillis() < autoShowTimeLimit) {
						autoShowTimeLimit = 0L
						show()
					}
				}

				override fun onAdDisplayed(ad: MaxAd) {
					listener.onAdShown(ad.toAd(ad.revenue))
				}

				override fun onAdHidden(ad: MaxAd) {
					listener.onAdClosed(ad.toAd())
					// This loadAd() resolves to MaxAppOpenAd's own method because apply's receiver
					// is nearer, so the guard is bypassed and the flag is set by hand first.
					isLoading = true
					loadAd()
				}

				override fun onAdClicked(ad: MaxAd) {
					listener.onAdClicked(ad.toAd())
				}

				override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
					listener.onAdFailedToLoad(this@MaxSplashAd.ad, Exception("errCode:${error.code} msg:${error.message}"))
					isLoading = true
					loadAd()
				}

				override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
					listener.onAdFailedToShow(this@MaxSplashAd.ad, Exception("errCode:${error.code} msg:${error.message}"))
					// Clearing the flag lets the next loadAd() call, for example from a failed
					// show(), send a request.
					isLoading = false
				}

			})
			// This calls impl's loadAd directly, not the guarded one below.
			loadAd()
		}
		// The process-wide lifecycle makes ON_START and ON_STOP mean the whole app entering and
		// leaving the foreground.
		ProcessLifecycleOwner.get().lifecycle.addObserver(this)
	}

	override fun isLoaded(): Boolean {
		return impl.isReady
	}

	override fun loadAd() {
		if (isLoading) return
		impl.loadAd()
		isLoading = true
	}

	override fun show(callback: ((AdResult) -> Unit)?) {
		if (!isLoaded()) {
			callback?.invoke(AdResult.FAIL)
			loadAd()
			return
		}
		// COMPLETE is reported before the ad is actually displayed; display results arrive through
		// the listener instead.
		callback?.invoke(AdResult.COMPLETE)
		activity.runOnUiThread {
			impl.showAd()
		}
	}

	fun showDelay(maxDelay: Long) {
		autoShowTimeLimit = System.currentTimeMillis() + maxDelay
	}

	// Shows the splash ad when the app comes back to the foreground, unless skipped once
	override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
		if (event == Lifecycle.Event.ON_START) {
			if (shouldShowSplashAd) {
				if (skipSplashAdOnce) {
					skipSplashAdOnce = false
				} else {
					show()
				}
			}
			// The flag is cleared on every start, so only a start that follows a stop can show the
			// ad, and the first start never does.
			shouldShowSplashAd = false
		} else if (event == Lifecycle.Event.ON_STOP) {
			shouldShowSplashAd = true
		}
	}

}
