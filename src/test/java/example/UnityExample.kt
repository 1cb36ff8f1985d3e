/*
 * Plays a single session from launch to the feedback tips and prints each step and the values the
 * game reads back, without assertions. The test seeds a remote config value first. It accepts the
 * privacy dialog that the launch shows, then makes the game's calls in order, idling the main
 * looper between them so that posted and delayed work runs. It ends by printing how many messages
 * reached Unity.
 */
package example

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixtafen.sdkx_unity.UnityMainActivity
import com.ixtafen.sdkx_unity.UnitySdk
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.time.Duration

/**
 * The example (`mvn -B test -Pexample`): Robolectric plays Android, which starts the program's own Application
 * (SdkX.init) and launches UnityMainActivity; this class plays the user and the Unity game, which calls UnitySdk.
 * Every message that reaches Unity is printed as "UnitySendMessage ..." by the player stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    /**
     * Runs the main looper's tasks due within the given time; 0 runs only those due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun playTheGame() {
        StubServer.start()
        // Seeds the stub's server value that getOnlineParam reads further down.
        FirebaseRemoteConfig.getServerValues()["welcome_text"] = "Hello from the remote config"

        println("== Android launches UnityMainActivity")
        Robolectric.buildActivity(UnityMainActivity::class.java).setup()
        idle()
        println("== the user agrees to the privacy policy")
        // Takes the latest AlertDialog as the policy dialog; with none shown, getLatestAlertDialog
        // gives null and the test stops here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(1000)

        println("== the game calls init, launch")
        val unity = UnitySdk()
        unity.init()
        unity.launch()
        idle(1000)
        println("== the game shows a rewarded ad with the identifier reward-1")
        unity.showAd("VIDEO", "reward-1")
        idle(1000)
        println("== the game tracks an event")
        unity.trackEvent("FIREBASE", "level_up", """{"level":3}""")
        println("getOnlineParam(welcome_text) = " + unity.getOnlineParam("welcome_text"))
        println("getChannel() = " + unity.getChannel() + ", getSafeArea() = " + unity.getSafeArea())
        println("== the game shows the feedback tips")
        unity.showFeedbackTips()
        idle()
        val tips = ShadowDialog.getLatestDialog()
        // The safe calls print null when no dialog was shown.
        println("feedback tips dialog: ${tips?.javaClass?.simpleName}, showing: ${tips?.isShowing}")
        println("== ${UnityPlayer.messages.size} messages reached Unity")
    }
}
