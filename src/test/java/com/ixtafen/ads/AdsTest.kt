/*
 * These Robolectric tests drive Ads end to end against stub ad networks. Each test resets the
 * SDK's static state and seeds AppLovinInventory fills, no-fills or sdkX strings. It then starts
 * SdkX, launches an activity and initialises Ads. Next it shows ads and checks the returned
 * AdResult and the event order in RecordingAdListener. idle() runs the main looper after each call
 * so that posted loads and callbacks finish before the asserts.
 */
package com.ixtafen.ads

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinInventory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.NativeAdParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Events pile up across shows, so tests clear this list before they check a new sequence.
     */
    private val listener = RecordingAdListener()
    private lateinit var activity: AppCompatActivity

    /**
     * The reset runs both before and after each test, so state left by a failed test cannot reach
     * the next one.
     */
    @Before
    fun setUp() = resetSdk()

    @After
    fun tearDown() = resetSdk()

    /** The program started, ads initialised (with an extra feature) in a fresh activity. */
    private fun startAds(feature: String? = null, inventory: () -> Unit = {}) {
        // The reset lets one test call startAds twice in fresh states.
        resetSdk()
        // This runs after the reset clears the stubs and before startSdk, so seeded fills and
        // string overrides are in place when SdkX and Ads first load.
        inventory()
        startSdk()
        activity = launch()
        currentActivity = activity
        Ads.setAdListener(listener)
        if (feature == null) Ads.init(activity) else Ads.initWithFeature(activity, feature)
        // Lets the initial ad loads complete, so hasAd and show see filled slots.
        idle()
    }

    /**
     * The result stays null if the callback has not run once the looper is idle, and null fails
     * any equality check against an AdResult.
     */
    private fun show(type: AdType): AdResult? {
        var result: AdResult? = null
        Ads.showAd(type) { result = it }
        idle()
        return result
    }

    /**
     * Only MaxAdView children placed directly in the content frame count as banners.
     */
    private fun banners() = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { content ->
        (0 until content.childCount).map(content::getChildAt).filterIsInstance<MaxAdView>()
    }

    @Test
    fun rewardedEndsInRewardAndInterstitialInComplete() {
        startAds()
        assertEquals(AdResult.REWARD, show(AdType.VIDEO))
        assertEquals(AdResult.COMPLETE, show(AdType.INTERSTITIAL))
        // Only the rewarded ad adds a rewarded event, and it comes before its close.
        assertEquals(listOf("shown:VIDEO", "rewarded:VIDEO", "closed:VIDEO", "shown:INTERSTITIAL", "closed:INTERSTITIAL"), listener.events)

        listener.events.clear()
        Ads.showNative(NativeAdParams(true, 0))
        idle()
        assertEquals("Native ad", activity.findViewById<TextView>(R.id.primary)!!.text)
        Ads.hideNative()
        idle()
        assertEquals(listOf("shown:NATIVE", "closed:NATIVE"), listener.events)
        // Hiding removes the native view itself, not just its content.
        assertEquals(null, activity.findViewById<TextView>(R.id.primary))
        assertEquals(AdResult.COMPLETE, show(AdType.NATIVE)) // through showAd the caller hears back too
    }

    @Test
    fun noFillFailsAndRetries() {
        // "video-1" gets no fill, so VIDEO has nothing to show at first.
        startAds { AppLovinInventory.noFill("video-1") }
        assertFalse(Ads.hasAd(AdType.VIDEO))
        assertEquals(AdResult.FAIL, show(AdType.VIDEO))

        AppLovinInventory.fill("video-1", 0.01)
        // Advances five seconds of looper time so the retry after the failed load can fire; two
        // requests means the first load plus one retry.
        idle(5)
        assertEquals(2, AppLovinInventory.requests.count { it == "video-1" })
        assertTrue(Ads.hasAd(AdType.VIDEO))
    }

    @Test
    fun interstitialInPlaceOfUnfilledOrCheaperVideoRewardsOnClose() {
        // With doubleLoadAd, an interstitial stands in for an unfilled video: hasAd(VIDEO) holds,
        // and the caller still gets REWARD although only interstitial events are recorded.
        startAds("doubleLoadAd") { AppLovinInventory.noFill("video-1") }
        assertTrue(Ads.hasAd(AdType.VIDEO))
        assertEquals(AdResult.REWARD, show(AdType.VIDEO))
        assertEquals(listOf("shown:INTERSTITIAL", "closed:INTERSTITIAL"), listener.events)

        listener.events.clear()
        // Here the video fills but bids 0.001 against the interstitial's 0.02, so the dearer
        // interstitial is shown for VIDEO.
        startAds("doubleLoadAd") {
            AppLovinInventory.fill("video-1", 0.001)
            AppLovinInventory.fill("interstitial-1", 0.02)
        }
        assertTrue(Ads.hasAd(AdType.VIDEO))
        assertEquals(AdResult.REWARD, show(AdType.VIDEO))
        assertEquals("shown:INTERSTITIAL", listener.events.first())
        // A plain interstitial show afterwards completes as usual.
        assertEquals(AdResult.COMPLETE, show(AdType.INTERSTITIAL))
    }

    @Test
    fun withoutARewardedUnitVideoFailsOrFallsBackToAnInterstitial() {
        // An empty video id leaves no rewarded unit; with the interstitial also unfilled, VIDEO
        // has no fallback.
        startAds("doubleLoadAd") { sdkxStrings["sdkX_videoId"] = ""; AppLovinInventory.noFill("interstitial-1") }
        assertFalse(Ads.hasAd(AdType.VIDEO))
        assertEquals(AdResult.FAIL, show(AdType.VIDEO))

        // The interstitial keeps the inventory's default here, so it can serve VIDEO.
        startAds("doubleLoadAd") { sdkxStrings["sdkX_videoId"] = "" }
        assertTrue(Ads.hasAd(AdType.VIDEO))
        assertEquals(AdResult.REWARD, show(AdType.VIDEO))
        assertEquals(listOf("shown:INTERSTITIAL", "closed:INTERSTITIAL"), listener.events)
    }

    @Test
    fun fakeRatioReplacesTheDearerVideoOnlyWhenItsRollWins() {
        startAds("doubleLoadAd") {
            AppLovinInventory.fill("video-1", 0.02)
            AppLovinInventory.fill("interstitial-1", 0.001)
        }
        // Set after startAds, whose reset puts the ratio back to 0. Float.MIN_VALUE is the
        // smallest positive float, so the video at 0.02 beats the interstitial at 0.001.
        Ads.fakeHighValueInterstitialRatio = Float.MIN_VALUE // a roll that does not win
        assertTrue(Ads.hasAd(AdType.VIDEO))
        assertEquals(AdResult.REWARD, show(AdType.VIDEO))
        assertEquals("shown:VIDEO", listener.events.first())
    }

    @Test
    fun remoteFeaturesCreateAndLoadTheSecondSlots() {
        // Each feature maps to the remote-config values it needs and to the unit ids that must
        // then be requested.
        val cases = mapOf(
            "doubleLoadAd" to (mapOf("isDoubleLoadAd" to "true") to listOf("video-2", "interstitial-2")),
            "ecpmLayers" to (mapOf("videoEcpmLayers" to """["1.0:video-low","5.0:video-high"]""",
                "interstitialEcpmLayers" to """["3.0:interstitial-high"]""") to listOf("video-high", "interstitial-high"))
        )
        // mapOf keeps insertion order, so ecpmLayers runs last and its requests are the ones
        // checked after the loop.
        for ((feature, case) in cases) {
            resetSdk()
            startSdk()
            SdkX.getOnlineParam("sdkXInternal_initWithFeature_$feature") // stored for this launch's Ads.init
            FirebaseRemoteConfig.getServerValues().putAll(case.first)
            // Stores the policy as accepted in prefs before the launch flow runs.
            acceptPolicy()
            SdkX.launchFlow(launch(), null) { _, _ -> }
            idle(2)
            assertTrue("$feature: ${AppLovinInventory.requests}", AppLovinInventory.requests.containsAll(case.second))
        }
        assertFalse(AppLovinInventory.requests.contains("video-low")) // the highest layer filled first
    }

    @Test
    fun disableAllFailsEveryShow() {
        startAds()
        // A null type disables every type, so every show fails without reaching the listener.
        Ads.disableAd(null)
        for (type in AdType.values()) {
            assertFalse(Ads.hasAd(type))
            assertEquals(AdResult.FAIL, show(type))
        }
        assertTrue(listener.events.isEmpty())
    }

    @Test
    fun bannerAskedForBeforeInitShowsAfterItUnlessHidden() {
        resetSdk()
        startSdk()
        activity = launch()
        currentActivity = activity
        // The banner is asked for before Ads.init, so it must be kept pending and placed once init
        // runs.
        Ads.showBanner(Gravity.TOP)
        Ads.init(activity)
        idle()
        val banner = banners().single()
        // The requested vertical gravity is combined with horizontal centring.
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertTrue(Ads.hasAd(AdType.BANNER))
        Ads.hideBanner()
        idle()
        // Hiding both removes the view and destroys it.
        assertTrue(banners().isEmpty() && banner.isDestroyed)

        resetSdk()
        startSdk()
        activity = launch()
        currentActivity = activity
        Ads.showBanner(Gravity.BOTTOM)
        // Hiding before init cancels the pending request, so init places nothing.
        Ads.hideBanner()
        Ads.init(activity)
        idle()
        assertTrue(banners().isEmpty())
    }

    @Test
    fun splashOnReturnToForegroundUnlessSkippedOnce() {
        // The default run expects the MAX app-open splash.
        splashOnReturnToForeground("SPLASH")
        // Without a MAX app-open unit, the hot-start interstitial is the splash.
        splashOnReturnToForeground("INTERSTITIAL", "sdkX_splashId" to "")
    }

    private fun splashOnReturnToForeground(type: String, vararg strings: Pair<String, String>) {
        listener.events.clear()
        startAds { sdkxStrings.putAll(strings) }
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        fun backAndForth() {
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            idle()
        }
        // The first foregrounding is the cold start and shows nothing.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        idle()
        assertTrue(listener.events.isEmpty())
        backAndForth()
        assertEquals(listOf("shown:$type", "closed:$type"), listener.events)
        // Only the next return to the foreground is skipped, so the count stays at two; the one
        // after that shows the splash again.
        Ads.skipSplashAdOnce()
        backAndForth()
        assertEquals(2, listener.events.size)
        backAndForth()
        assertEquals(2, listener.events.count { it == "shown:$type" })
    }
}
