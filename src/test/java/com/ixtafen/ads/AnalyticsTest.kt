/*
 * Checks the SDK's analytics. Events and user properties sent before their tracker is ready are
 * held and replayed once by the launch flow. Umeng events without a Umeng id are dropped, and
 * online params come from the launch flow's remote config fetch. Ad revenue adds up into
 * Total_Ads_Revenue_* events and Adjust revenues, and the install referrer reaches Adjust once.
 * Tests run posted work with idle, then read the event lists the library classes keep.
 */
package com.ixtafen.ads

import com.adjust.sdk.Adjust
import com.android.installreferrer.api.InstallReferrerClient
import com.applovin.sdk.AppLovinInventory
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.Purchase
import com.ixtafen.sdkx.sdkX
import com.umeng.analytics.MobclickAgent
import com.yifants.sdk.purchase.VerifyHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Resets after every test as well, because the install referrer test calls no resetSdk itself
     * and clears only Adjust and the connection count.
     */
    @After
    fun tearDown() = resetSdk()

    /**
     * Runs the launch flow on a fresh activity with a callback that ignores its outcome, then
     * idles so the steps it posts run; callers check only side effects.
     */
    private fun launchFlow() {
        sdkX.launchFlow(launch()) { _, _ -> }
        idle()
    }

    @Test
    fun eventsWaitForTheirTrackerAndAreReplayedOnce() {
        resetSdk()
        startSdk("sdkX_max_cmp" to "true") // YF too then waits for the launch flow
        sdkX.trackEvent(EventEndPoint.YF, "level_up", mapOf("level" to 2))
        sdkX.setUserProperty(EventEndPoint.YF, "vip", true)
        sdkX.trackEvent(EventEndPoint.UMENG, "shop", null)
        // Neither tracker gets anything before the launch flow.
        assertTrue(YFDataAgent.events.isEmpty() && MobclickAgent.getEvents().isEmpty())

        // The second pass must leave every count at one, so held events are replayed once and not
        // on each launch flow.
        repeat(2) {
            launchFlow()
            assertEquals(1, YFDataAgent.events.count { it.key == "level_up" })
            // The user property shows up as an entry whose value map holds vip to true, so it is
            // counted by value, not by key.
            assertEquals(1, YFDataAgent.events.count { it.value?.get("vip") == true })
            assertEquals(listOf("shop"), MobclickAgent.getEvents().map { it.first })
        }
    }

    @Test
    fun umengEventWithoutUmengIdIsDropped() {
        resetSdk()
        startSdk("sdkX_umengId" to "")
        acceptPolicy()
        sdkX.trackEvent(EventEndPoint.UMENG, "shop", mapOf("item" to "sword"))
        launchFlow()
        // Even after the launch flow the list is empty, so the event was dropped and not held.
        assertTrue(MobclickAgent.getEvents().isEmpty())
    }

    @Test
    fun onlineParamsComeFromTheRemoteFetchOfTheLaunchFlow() {
        resetSdk()
        startSdk()
        FirebaseRemoteConfig.getServerValues()["greeting"] = "hello"
        acceptPolicy()
        // Before the fetch the param reads as an empty string, not null.
        assertEquals("", sdkX.getOnlineParam("greeting"))
        launchFlow()
        assertEquals("hello", sdkX.getOnlineParam("greeting"))
        assertTrue(SdkX.isRemoteFetchSuccess)
    }

    @Test
    fun taichiRevenueEventsFireAtTheirThresholds() {
        resetSdk()
        AppLovinInventory.fill("interstitial-1", 0.03)
        startSdk()
        val activity = launch()
        Ads.init(activity)
        idle()
        repeat(4) {
            Ads.showAd(AdType.INTERSTITIAL)
            idle()
        }
        val events = FirebaseAnalytics.getInstance(app).events
        fun count(name: String) = events.count { it.first == name }
        assertEquals(4, count("Total_Ads_Revenue_001"))
        assertEquals(2, count("Total_Ads_Revenue_005"))
        assertEquals(1, count("Total_Ads_Revenue_01"))
        assertEquals(0, count("Total_Ads_Revenue_02"))
        // 0.12 is four shows at 0.03 each: the one Total_Ads_Revenue_01 event carries the sum of
        // all four, and Adjust gets one revenue per show.
        assertEquals(0.12, events.single { it.first == "Total_Ads_Revenue_01" }.second.getDouble("value"), 1e-6)
        assertEquals(4, Adjust.adRevenues.size)
    }

    @Test
    fun verifyPurchaseReportsUnpaid() {
        resetSdk()
        startSdk()
        sdkX.verifyPurchase(Purchase.fromJson("""{"type":"inapp","skuId":"coins_100","price":"$0.99","priceMicros":990000,
            "currencyCode":"USD","orderId":"GPA.1","purchaseToken":"token-1","purchaseTime":1700000000000}"""))
        val result = VerifyHelper.getInstance().results.single()
        assertEquals("inapp" to "GPA.1", result.type to result.orderId)
        assertFalse(result.paid)
    }

    @Test
    fun installReferrerReachesAdjustOnceAndIsNotAskedAgain() {
        Adjust.reset()
        InstallReferrerClient.connections.set(0)
        val activity = launch() // the observer SdkX.init registered sees the first activity
        // Polls up to 250 times at 20 ms each, about five seconds, for the flag stored once the
        // referrer work is done.
        for (i in 1..250) if (!prefs(app).getBoolean("checkedInstallReferrer", false)) Thread.sleep(20) // worker threads
        assertEquals(listOf(InstallReferrerClient.referrer), Adjust.referrers)

        launch()
        // Calling the observer again with the earlier activity acts as a new process start; the
        // stored flag must stop a second referrer query, which the single connection and single
        // Adjust referrer prove.
        SdkLifecycleObserver().onActivityCreated(activity, null) // the next process start
        Thread.sleep(200)
        assertEquals(1, InstallReferrerClient.connections.get())
        assertEquals(1, Adjust.referrers.size)
    }
}
