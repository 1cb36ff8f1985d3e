/*
 * Loads one AppLovin MAX native ad at a time and displays it in a full-screen FrameLayout overlay
 * added to the activity. The loader callbacks keep loadedNativeAd and the loading flag up to date.
 * show(params) builds and renders a MaxNativeAdView once, then attaches or repositions it inside
 * the overlay on the UI thread. hide() destroys the ad and view, empties the overlay and starts
 * the next load. loadAd() must create the container before show(params) can place anything, and
 * isLoaded() triggers that load when nothing is ready.
 */
package com.ixtafen.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdRevenue
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.NativeAdParams
import com.ixtafen.sdkx.sdkX

internal class NativeAd(private val activity: Activity, adUnitId: String, private val listener: AdListener) : BaseAd(activity, adUnitId, listener) {

	private val ad = Ad(AdType.NATIVE, sdkX.channel, adUnitId)
	private val nativeAdLoader: MaxNativeAdLoader
	private var loadedNativeAd: MaxAd? = null
	private var loading = false
	private var container: ViewGroup? = null
	private var adView: MaxNativeAdView? = null

	init {
		nativeAdLoader = MaxNativeAdLoader(adUnitId, activity).apply {
			setRevenueListener { ad ->
				listener.onAdRevenue(ad.toAd().copy(revenue = AdRevenue(ad.revenue, "USD")))
			}
			setNativeAdListener(object : MaxNativeAdListener() {
				override fun onNativeAdLoaded(maxNativeAdView: MaxNativeAdView?, ad: MaxAd) {
					listener.onAdLoaded(ad.toAd())

					// Only one loaded ad is kept, and the ad it replaces is destroyed.
					if (loadedNativeAd != null) nativeAdLoader.destroy(loadedNativeAd)
					loadedNativeAd = ad
					loading = false
				}

				override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
					loading = false
					listener.onAdFailedToLoad(this@NativeAd.ad, Exception("errCode:${error.code} msg:${error.message}"))
				}

				override fun onNativeAdClicked(ad: MaxAd) {
					listener.onAdClicked(ad.toAd())
				}

				override fun onNativeAdExpired(ad: MaxAd) {
					// An expired ad is destroyed only while its view is not on screen; a displayed
					// one stays.
					if (loadedNativeAd != null && adView?.parent == null) {
						nativeAdLoader.destroy(loadedNativeAd)
						loadedNativeAd = null
					}
				}
			})
		}
	}

	override fun loadAd() {
		if (container == null) {
			// The overlay is created once, stays GONE until shown, and is attached later through a
			// handler post, so it may not be in the layout yet when this returns.
			container = FrameLayout(activity).apply { visibility = View.GONE }
			handler.post {
				activity.addContentView(container!!, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
			}
		}
		// The flag blocks duplicate requests and is cleared by both the loaded and the failed
		// callback.
		if (!loading) {
			loading = true
			nativeAdLoader.loadAd()
		}
	}

	override fun isLoaded(): Boolean {
		// This check has a side effect, because an empty state starts a load.
		val loaded = loadedNativeAd != null
		if (!loaded) {
			loadAd()
		}
		return loaded
	}

	override fun show(callback: ((AdResult) -> Unit)?) {
		// Like the banner, COMPLETE once the show is requested; FAIL when no ad is loaded.
		val loaded = isLoaded()
		show(NativeAdParams(true, 0))
		// The callback runs at once, before the UI-thread placement posted by show(params) has
		// happened.
		callback?.invoke(if (loaded) AdResult.COMPLETE else AdResult.FAIL)
	}

	private fun createView(layoutId: Int): MaxNativeAdView {
		return MaxNativeAdView(
				MaxNativeAdViewBinder.Builder(layoutId)
						.setTitleTextViewId(R.id.primary)
						.setBodyTextViewId(R.id.secondary)
						.setIconImageViewId(R.id.icon)
						.setStarRatingContentViewGroupId(R.id.rating_bar)
						.setMediaContentViewGroupId(R.id.media_view)
						.setOptionsContentViewGroupId(R.id.options)
						.setCallToActionButtonId(R.id.cta)
						.build(),
				activity
		)
	}

	fun show(params: NativeAdParams) {
		if (!isLoaded()) return

		// The ad is captured before posting so the runnable works with this ad even if the field
		// changes first.
		val loadedNativeAd = this.loadedNativeAd!!
		activity.runOnUiThread {
			container?.apply {
				visibility = View.VISIBLE
				bringToFront()
				val alignBottom = params.alignBottom

				// The view is rendered only once, so a newer loaded ad is not rendered until
				// hide() clears adView.
				if (adView == null) {
					adView = createView(params.layoutId)
					// Either the rating bar or the body text is made visible, depending on whether
					// the ad has a star rating.
					adView!!.findViewById<View>(if (loadedNativeAd.nativeAd?.starRating == null) R.id.secondary else R.id.rating_bar)?.visibility = View.VISIBLE
					nativeAdLoader.render(adView!!, loadedNativeAd)
				}
				val layoutParams: FrameLayout.LayoutParams
				if (adView!!.parent == null) {
					layoutParams = FrameLayout.LayoutParams(params.width, params.height)
					// With marginStart 0, alignBottom true and marginVertical 20, the view is
					// centred horizontally 20 px above the bottom. A nonzero marginStart pins it
					// top-left instead.
					layoutParams.gravity = if (params.marginStart == 0) if (alignBottom) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.LEFT or Gravity.TOP
					if (alignBottom) layoutParams.bottomMargin = params.marginVertical else layoutParams.topMargin = params.marginVertical
					layoutParams.leftMargin = params.marginStart
					addView(adView!!, layoutParams)
					// onAdShown fires only on the first attach; later calls only reposition the
					// view.
					listener.onAdShown(loadedNativeAd.toAd())
				} else {
					layoutParams = adView!!.layoutParams as FrameLayout.LayoutParams
					layoutParams.gravity = if (params.marginStart == 0) if (alignBottom) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.LEFT or Gravity.TOP
					// Both margins are rewritten because the alignment may have flipped since the
					// last call.
					if (alignBottom) {
						layoutParams.topMargin = 0
						layoutParams.bottomMargin = params.marginVertical
					} else {
						layoutParams.topMargin = params.marginVertical
						layoutParams.bottomMargin = 0
					}
					layoutParams.leftMargin = params.marginStart
					layoutParams.width = params.width
					layoutParams.height = params.height
				}
				adView!!.layoutParams = layoutParams
			}
		}
	}

	fun hide() {
		if (loadedNativeAd != null) {
			// Closing is reported before the UI-thread teardown runs.
			listener.onAdClosed(loadedNativeAd!!.toAd())
		}
		activity.runOnUiThread {
			loadedNativeAd?.let { ad ->
				nativeAdLoader.destroy(ad)
				loadedNativeAd = null
				// Dropping the view forces the next show to build and render a fresh one.
				adView = null
			}
			container?.removeAllViews()
			container?.visibility = View.GONE
		}
		// The replacement request starts immediately, even before the posted teardown has run.
		loadAd()
	}
}
