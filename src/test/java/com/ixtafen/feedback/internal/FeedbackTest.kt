/*
 * Tests the feedback dialog against StubServer. The reasons load from feedback.json in the
 * device's language, and a reason leads to the main page with scenes and subtypes. A dismissed
 * draft reopens on its reason, and empty fields are refused without a request. A full submission
 * posts to /v2/auth and then /v2/feedback and closes the dialog, a wrong secret sends no feedback,
 * and the tips dialog posts one choice and its text. Work runs on feedback threads and the main
 * looper, so await idles and polls, and page reads the dialog's topmost page.
 */
package com.ixtafen.feedback.internal

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixtafen.android.feedback.R
import com.ixtafen.feedback.Feedback
import com.ixtafen.feedback.FeedbackInAppDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        // StubServer is reset so that requests() and feedbacks() hold only this test's traffic,
        // which the exact list asserts rely on.
        StubServer.start()
        StubServer.reset()
        // the reasons, tips and draft are kept for the process
        FeedbackInstance.getInst().apply {
            reasons.clear()
            tips.clear()
            setCurrentContent(null)
            customFeedbackContact = null
        }
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    /** Idles the main looper until cond holds, while the feedback threads work. */
    private fun await(cond: () -> Boolean) {
        // Up to 500 rounds of idle plus a 20 ms sleep, about ten seconds, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private inline fun <reified P : View> page(dialog: Dialog): P {
        val parent = dialog.findViewById<FrameLayout>(R.id.feedback_page_parent)!!
        // Pages stack in the frame layout, so the last child is the one shown; a page of a type
        // other than P fails the cast.
        return parent.getChildAt(parent.childCount - 1) as P
    }

    /**
     * Every child from index from onward must be a TextView, or the cast throws.
     */
    private fun texts(parent: android.view.ViewGroup, from: Int = 0) =
        (from until parent.childCount).map { (parent.getChildAt(it) as TextView).text.toString() }

    /** Opens the dialog and picks the reason at index once the reasons are shown. */
    private fun openReason(secret: String, index: Int): Dialog {
        Feedback.show(activity, "1.0", "testapp", secret)
        val dialog = ShadowDialog.getLatestDialog()
        val start = page<FeedbackStartPage>(dialog)
        // Child 0 is not a reason, so reasons start at child 1; more than one child means they
        // have loaded.
        await { start.childCount > 1 }
        start.getChildAt(1 + index).performClick()
        return dialog
    }

    private fun requestsTo(path: String) = StubServer.requests().filter { it.endsWith(path) }

    @Test
    @Config(qualifiers = "fr")
    fun reasonsInDeviceLocaleLeadToMainPageWithScenesAndSubtypes() {
        Feedback.show(activity, "1.0", "testapp", "testsecret")
        val dialog = ShadowDialog.getLatestDialog()
        val start = page<FeedbackStartPage>(dialog)
        await { start.childCount > 1 }
        // Opening the dialog makes exactly one request, the GET of feedback.json.
        assertEquals(listOf("GET cdn.vendor.example/apps/testapp/feedback.json"), StubServer.requests())
        // The French texts come from the fr qualifier on this test.
        assertEquals(listOf("Quelque chose ne marche pas", "Une suggestion", "Un achat a échoué", "Autre chose"), texts(start, 1))
        start.getChildAt(1).performClick()

        val main = page<FeedbackMainPage>(dialog)
        assertEquals("Quelque chose ne marche pas", main.title.text.toString())
        val select = main.selectLayout
        assertEquals(listOf("Dans un niveau", "Ailleurs"), texts(select.sceneLayout))
        // The submit fields stay hidden until a subtype is picked below.
        assertEquals(View.GONE, main.customSubmitLayout.root.visibility)
        select.sceneLayout.getChildAt(0).performClick()
        assertEquals(listOf("Je suis bloqué", "Autre chose"), texts(select.subtypeLayout))
        select.subtypeLayout.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, main.customSubmitLayout.root.visibility)
        val content = FeedbackInstance.getInst().currentContent()!!
        assertEquals("bug", content.typeId)
    }

    @Test
    fun reopenedDialogShowsTheChosenReason() {
        // Dismissed without submitting, the draft keeps its reason, so the next show opens on the
        // main page in the default language.
        openReason("testsecret", 0).dismiss()
        Feedback.show(activity, "1.0", "testapp", "testsecret")
        val main = page<FeedbackMainPage>(ShadowDialog.getLatestDialog())
        assertEquals("Something does not work", main.title.text.toString())
        assertEquals(listOf("In a level", "Elsewhere"), texts(main.selectLayout.sceneLayout))
    }

    @Test
    fun emptyDescriptionOrContactIsRefusedWithoutRequest() {
        // a reason in custom input mode opens the fields at once
        val dialog = openReason("testsecret", 1)
        val fields = page<FeedbackMainPage>(dialog).customSubmitLayout
        assertEquals(View.VISIBLE, fields.root.visibility)
        fields.submitButton.performClick()
        // An empty submit marks both field labels with colour 0xffff0000.
        assertEquals(0xffff0000.toInt(), fields.userInputText.currentTextColor)
        assertEquals(0xffff0000.toInt(), fields.contactInputText.currentTextColor)
        fields.userInput.setText("The music stops")
        fields.submitButton.performClick()
        // Once a description is entered its label loses that colour; the contact label keeps it
        // and the page does not move on.
        assertTrue(fields.userInputText.currentTextColor != 0xffff0000.toInt())
        assertEquals(0xffff0000.toInt(), fields.contactInputText.currentTextColor)
        assertTrue(page<View>(dialog) is FeedbackMainPage)

        // the in-app purchase reason has its own dialog, which refuses an empty description too
        dialog.dismiss()
        FeedbackInstance.getInst().setCurrentContent(null) // else the draft reopens on the main page
        openReason("testsecret", 2)
        val inApp = ShadowDialog.getLatestDialog() as FeedbackInAppDialog
        // Continue reveals the feedback_in_app section with its own submit button.
        inApp.findViewById<View>(R.id.feedback_continue)!!.performClick()
        assertEquals(View.VISIBLE, inApp.findViewById<View>(R.id.feedback_in_app)!!.visibility)
        inApp.findViewById<View>(R.id.feedback_submit)!!.performClick()
        assertEquals(activity.getString(R.string.feedback_description_empty), ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
        // Neither refusal posted anything to the server.
        assertEquals(emptyList<String>(), StubServer.requests().filter { it.startsWith("POST") })
    }

    /**
     * Fills both fields and submits, which moves to the finish page; pressing its finish button
     * starts the sending.
     */
    private fun submitFromFinishPage(dialog: Dialog, description: String, contact: String): FeedbackFinishPage {
        val fields = page<FeedbackMainPage>(dialog).customSubmitLayout
        fields.userInput.setText(description)
        fields.contactInput.setText(contact)
        fields.submitButton.performClick()
        val finish = page<FeedbackFinishPage>(dialog)
        finish.finishButton.performClick()
        return finish
    }

    @Test
    fun fullSubmissionReachesServerWithTokenAndClosesDialog() {
        val dialog = openReason("testsecret", 0)
        val select = page<FeedbackMainPage>(dialog).selectLayout
        select.sceneLayout.getChildAt(0).performClick()
        select.subtypeLayout.getChildAt(0).performClick()
        submitFromFinishPage(dialog, "Level 12 does not open", "me@example.com")
        // the server keeps a feedback only with the token its /auth gave
        await { StubServer.feedbacks().size == 1 && !dialog.isShowing }
        // Auth comes first, and the feedback post follows only after it.
        assertEquals(listOf("POST api.vendor.example/v2/auth", "POST api.vendor.example/v2/feedback"),
            StubServer.requests().filter { it.startsWith("POST") })
        val body = JSONObject(StubServer.feedbacks()[0])
        assertEquals("testapp", body.getString("app_id"))
        assertEquals("1.0", body.getString("app_version"))
        // The reason, scene and subtype picked at index 0 each time map to these ids.
        assertEquals("bug/level/stuck", "${body.getString("type_id")}/${body.getString("scene_id")}/${body.getString("subtype_id")}")
        assertEquals("Level 12 does not open", body.getString("description"))
        assertEquals("me@example.com", body.getString("contact"))
        // A sent feedback clears the draft.
        assertEquals(null, FeedbackInstance.getInst().currentContent())
    }

    @Test
    fun wrongSecretSendsNoFeedback() {
        val dialog = openReason("wrong", 1)
        val finish = submitFromFinishPage(dialog, "Too slow", "me@example.com")
        // The finish button stays disabled while the request is under way.
        assertFalse(finish.finishButton.isEnabled)
        // It is re-enabled once the auth attempt ends, with the failure toast shown and the dialog
        // left open.
        await { requestsTo("/v2/auth").isNotEmpty() && finish.finishButton.isEnabled }
        assertEquals(activity.getString(R.string.feedback_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), requestsTo("/v2/feedback"))
        assertEquals(0, StubServer.feedbacks().size)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun tipsPostTheChoiceAndText() {
        Feedback.showTips(activity, "1.0", "testapp", "testsecret")
        val dialog = ShadowDialog.getLatestDialog()
        val tips = page<FeedbackTipsPage>(dialog)
        // The tip reasons load asynchronously, so the test waits until all three are shown.
        await { tips.reasonViews.size == 3 }
        assertEquals(listOf("It is too hard", "Too many ads", "It has bugs"), tips.reasonViews.map { it.text.toString() })
        assertFalse(tips.submit.isEnabled)
        tips.reasonViews[0].isChecked = true
        tips.reasonViews[1].isChecked = true
        // Checking a second reason unchecks the first, so only one choice holds at a time.
        assertFalse(tips.reasonViews[0].isChecked)
        // Submit turns on once a reason is checked.
        assertTrue(tips.submit.isEnabled)
        tips.userInput.setText("Level 3")
        tips.submit.performClick()
        await { StubServer.feedbacks().size == 1 && !dialog.isShowing }
        val body = JSONObject(StubServer.feedbacks()[0])
        // The second reason, the one left checked, is posted as type ads with tag tips.
        assertEquals("ads", body.getString("type_id"))
        assertEquals("Level 3", body.getString("description"))
        assertEquals("tips", body.getString("tag"))
    }
}
