/*
 * Tests SdkX.init and the launch flow. Init sets up AppLovin, Firebase analytics and Adjust. With
 * a consent flow, the AppLovin init and YF events wait for the policy dialog's answer. Accepting
 * loads ads and shows the splash, while cancelling finishes the activity. The policy, terms and
 * network helpers are covered too. Each test runs between two resetSdk calls, and record keeps the
 * launch flow's last callback in result, so a null result means the callback never ran.
 */
package com.ixtafen.ads

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.TextView
import com.adjust.sdk.Adjust
import com.applovin.sdk.AppLovinInventory
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx.sdkX
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {
    private var result: Pair<LaunchAction, Boolean>? = null
    private val record: (LaunchAction, Boolean) -> Unit = { action, success -> result = action to success }

    @Before
    fun setUp() = resetSdk()

    @After
    fun tearDown() = resetSdk()

    @Test
    fun initSetsUpAppLovinAnalyticsAndAdjust() {
        startSdk()
        assertTrue(SdkX.isApplovinInited)
        assertTrue(SdkX.firebaseAnalytics != null && isEventTrackerInited && SdkX.isAdCardInited)
        assertEquals("adjust-test-token", Adjust.getConfig().appToken)
    }

    @Test
    fun consentFlowHoldsInitAndYfEventsUntilAccepted() {
        // With a GDPR geography and sdkX_max_cmp set, AppLovin stays uninited and the YF event is
        // held until the dialog below is accepted.
        AppLovinInventory.geography = ConsentFlowUserGeography.GDPR
        startSdk("sdkX_max_cmp" to "true")
        sdkX.trackEvent(EventEndPoint.YF, "early", null)
        val activity = launch()
        sdkX.launchFlow(activity, record)
        idle()
        assertFalse(SdkX.isApplovinInited)
        assertNull(result)
        assertTrue(YFDataAgent.events.isEmpty())

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LaunchAction.SHOW_POLICY to true, result)
        // Accepting stores isAcceptPolicy2, a different key from the isAcceptPolicy that
        // acceptPolicy writes.
        assertTrue(SdkX.isApplovinInited && prefs(app).getBoolean("isAcceptPolicy2", false))
        assertEquals(1, YFDataAgent.events.count { it.key == "early" })
    }

    @Test
    fun agreeingToThePolicyInitsAdsAndShowsTheSplash() {
        startSdk()
        // Set before the launch so that the splash shown after accepting is recorded.
        val listener = RecordingAdListener().also(Ads::setAdListener)
        val activity = launch()
        sdkX.launchFlow(activity, record)
        idle()
        assertNull(result)

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(LaunchAction.SHOW_POLICY to true, result)
        assertTrue(EwPolicySDK.isAcceptedPrivatePolicy(activity))
        assertTrue("shown:SPLASH" in listener.events)
        assertTrue(Ads.hasAd(AdType.VIDEO) && Ads.hasAd(AdType.INTERSTITIAL))
    }

    @Test
    fun cancellingThePolicyFinishesTheActivityWithoutCallback() {
        startSdk()
        val activity = launch()
        sdkX.launchFlow(activity, record)
        // No idle comes before the click, because the policy dialog is already up when launchFlow
        // returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertNull(result)
        assertFalse(Ads.hasAd(AdType.VIDEO))
    }

    @Test
    fun emptyActionListCompletesAtOnce() {
        startSdk()
        // An empty list calls back at once without idling and reports SHOW_POLICY, the
        // lastLaunchAction value that resetSdk restores.
        SdkX.launchFlow(launch(), emptyList(), record)
        assertEquals(LaunchAction.SHOW_POLICY to true, result)
    }

    @Test
    fun policyAndTermsShowTheBuiltInDialogElseOpenTheBrowserWithTheConsentFlow() {
        startSdk()
        val activity = launch()
        sdkX.showPrivatePolicy(activity)
        val message = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals("https://www.example.com/privacy", message.text.toString())

        // Second half: a fresh start with sdkX_max_cmp set, reusing the same activity.
        resetSdk()
        startSdk("sdkX_max_cmp" to "true")
        val terms = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/terms"))
        // Gives the view intent a resolver; without one the package manager finds no activity for
        // it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(terms, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        sdkX.showTerms(activity)
        // With this setting the terms open as a view intent for the terms address instead of a
        // dialog.
        assertEquals(terms.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun checkNetworkAvailableFollowsTheConnection() {
        startSdk()
        val activity = launch()
        assertTrue(sdkX.checkNetworkAvailable(activity))
        // With no active network the check must turn false.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(sdkX.checkNetworkAvailable(activity))
    }
}
