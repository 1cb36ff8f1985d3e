/*
 * Exercises the Unity bridge end to end under Robolectric. startGame() starts the SDK with the
 * policy accepted, launches UnityMainActivity and idles. unity() makes a UnitySdk, inits it,
 * idles, and clears the messages, so a test sees only what its own calls send. Each message that
 * reaches Unity lands in UnityPlayer.messages as a "SdkX.Method(payload)" string, and the
 * assertions compare against those strings. resetSdk() runs before and after every test so that
 * SDK state does not pass from one test to the next.
 */
package com.ixtafen.sdkx_unity

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RatingBar
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.dialog.rate.IxtafenRateDialog
import com.ixtafen.feedback.FeedbackDialog
import com.ixtafen.ads.acceptPolicy
import com.ixtafen.ads.app
import com.ixtafen.ads.idle
import com.ixtafen.ads.resetSdk
import com.ixtafen.ads.startSdk
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {
    /**
     * The list lives on UnityPlayer and is shared by every test; setUp clears it rather than
     * replacing it, so this reference stays valid.
     */
    private val messages = UnityPlayer.messages

    @Before
    fun setUp() {
        resetSdk()
        messages.clear()
    }

    @After
    fun tearDown() = resetSdk()

    /** The program starts (the policy accepted on an earlier run) and Android launches the game's activity. */
    private fun startGame(): UnityMainActivity {
        startSdk()
        acceptPolicy()
        // setup() creates, starts and resumes the activity; idle() then runs the work it posted,
        // which includes the launch message.
        val activity = Robolectric.buildActivity(UnityMainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Unity's side: the bridge made on the game's activity, ads ready. */
    private fun unity(): UnitySdk {
        val unity = UnitySdk()
        unity.init()
        idle()
        messages.clear()
        return unity
    }

    @Test
    fun launchEndsInLaunchCompleteAndAResultReachesItsCallbackOnce() {
        val activity = startGame()
        assertNotNull(ShadowToast.getLatestToast())
        assertSame(activity, UnityPlayer.currentActivity)
        // The launch result is the first message Unity receives.
        assertEquals("SdkX.OnLaunchComplete(true)", messages.first())

        val results = mutableListOf<Int>()
        val intent = Intent(Intent.ACTION_PICK)
        // receiveResult matches on the intent. The second result for the same request finds no
        // callback left, so results holds only RESULT_OK.
        activity.launchForResult(intent) { results += it.resultCode }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(Activity.RESULT_OK), results)
    }

    @Test
    fun adResultsComeUnderTheirIdentifierAndEventsGoToTheListenerInsteadOfUnity() {
        startGame()
        val unity = unity()
        // The caller's identifier "reward-1" comes back as the OnCallback name with REWARD as its
        // param. The event goes out separately as OnAdEvent, and its param is a JSON string nested
        // with escaped quotes.
        unity.showAd("VIDEO", "reward-1")
        idle()
        assertTrue(messages.toString(), messages.contains("""SdkX.OnCallback({"name":"reward-1","param":"REWARD"})"""))
        assertTrue(messages.toString(), messages.any { it.startsWith("""SdkX.OnAdEvent({"name":"OnAdRewarded","param":"{\"type\":\"VIDEO\"""") })

        val payloads = mutableListOf<String>()
        // Once a listener is set, ad events go to it instead of to Unity, so messages stays empty
        // while the listener receives the OnAdShown payload.
        unity.setOnAdEventListener(object : UnitySdk.OnAdEventListener {
            override fun onAdEvent(payload: String) {
                payloads += payload
            }
        })
        messages.clear()
        unity.showAd("INTERSTITIAL")
        idle()
        assertEquals(listOf<String>(), messages)
        assertTrue(payloads.toString(), payloads.first().startsWith("""{"name":"OnAdShown","param":"{\"type\":\"INTERSTITIAL\""""))
    }

    @Test
    fun eventsKeepTheirJsonKeysAndTheSafeAreaIsLeftTopWidthHeight() {
        startGame()
        val unity = unity()
        // The JSON object becomes the event's Bundle with the same keys, and numbers stay ints:
        // "level" is read back as 3.
        unity.trackEvent("FIREBASE", "level_up", """{"level":3,"world":"forest"}""")
        val event = FirebaseAnalytics.getInstance(app).events.last()
        val params = event.second
        assertEquals("level_up", event.first)
        assertEquals(setOf("level", "world"), params.keySet())
        assertEquals(3, params.getInt("level"))

        // The safe area is four dash-joined numbers, left-top-width-height. Left plus width must
        // equal the real screen width, and top plus height must fit within its height, e.g.
        // "0-24-320-446" on a 320x470 screen.
        val area = unity.getSafeArea().split("-").map(String::toInt)
        val screen = Point().also { UnityPlayer.currentActivity.windowManager.defaultDisplay.getRealSize(it) }
        assertEquals(4, area.size)
        assertEquals(screen.x, area[0] + area[2])
        assertTrue(area[1] + area[3] <= screen.y)
    }

    @Test
    fun uniqueIdIsKeptAcrossCallsAndStarts() {
        startGame()
        val id = unity().getUniqueId()
        assertTrue(id.isNotEmpty())
        assertEquals(id, unity().getUniqueId())
        // The id is still the same after the SDK is reset and the game started again.
        resetSdk()
        startGame()
        assertEquals(id, unity().getUniqueId())
    }

    @Test
    fun feedbackAndFourStarsUnderUnitysRateThresholdOpenTheFeedbackDialog() {
        StubServer.start()
        startGame()
        val unity = unity()
        unity.showFeedback()
        idle()
        val feedback = ShadowDialog.getLatestDialog()
        assertTrue(feedback is FeedbackDialog && feedback.isShowing)
        feedback.dismiss()

        idle(1) // the rate button ignores a press within half a second of the last
        // The second argument is the rate threshold passed from Unity; with it, a four-star rating
        // sends the user to the feedback dialog, as the last assertion checks.
        unity.showRateDialog(false, 4)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as IxtafenRateDialog
        val bar = dialog.findViewById<RatingBar>(com.ixtafen.dialog.rate.R.id.ratingBar)!!
        val now = SystemClock.uptimeMillis()
        // An ACTION_DOWN reaches the bar before the rating is set, as it would under a user's
        // finger.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        bar.rating = 4f
        dialog.findViewById<View>(com.ixtafen.dialog.rate.R.id.btRate)!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is FeedbackDialog)
    }
}
