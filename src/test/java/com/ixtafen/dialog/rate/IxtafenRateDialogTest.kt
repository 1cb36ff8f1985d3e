/*
 * Tests the rate dialog. A rating at or below the threshold of 3 closes it and opens the
 * FeedbackDialog, and a higher one opens the store page for the package. A release build after
 * IxtafenCore.init asks for the in-app review once, then falls back to the store. The rate helper
 * builds and shows a dialog, touches the bar, sets the stars and presses the button, and the
 * listener adds each rating to stars.
 */
package com.ixtafen.dialog.rate

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.review.ReviewManager
import com.ixtafen.feedback.FeedbackDialog
import com.ixtafen.lib.core.IxtafenCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IxtafenRateDialogTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val stars = mutableListOf<Int>()

    /** Shows a dialog with a threshold of 3, touches the stars, rates and presses the rate button. */
    private fun rate(rating: Int, release: Boolean = false): IxtafenRateDialog {
        // the rate button ignores a second press within half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dialog = IxtafenRateDialog.Builder().setCustomProgress(3)
            .build(activity, "testapp", "testsecret", release)
            .setListener(object : IxtafenRateDialog.OnRateDialogListener {
                override fun onRate(star: Int) {
                    stars += star
                }
            })
        dialog.show()
        val bar = dialog.findViewById<RatingBar>(R.id.ratingBar)!!
        val button = dialog.findViewById<View>(R.id.btRate)!!
        // The rate button stays hidden until the bar gets a touch; the ACTION_DOWN below reveals
        // it.
        assertEquals(View.INVISIBLE, button.visibility)
        val now = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(View.VISIBLE, button.visibility)
        bar.rating = rating.toFloat()
        button.performClick()
        return dialog
    }

    @Test
    fun lowRatingOpensFeedbackHighRatingOpensStoreOrReviewOnce() {
        StubServer.start()
        // A rating of 3 equals the threshold and still counts as low.
        val low = rate(3)
        assertFalse(low.isShowing)
        assertTrue(ShadowDialog.getLatestDialog() is FeedbackDialog)

        val high = rate(4)
        assertFalse(high.isShowing)
        // nextStartedActivity takes the intent off the queue, so later reads see only newer
        // starts.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${activity.packageName}", store.dataString)
        assertEquals(listOf(3, 4), stars)

        // a release build asks for the in-app review the first time only
        IxtafenCore.init(activity)
        // Review launches are counted as a change from this baseline.
        val launches = ReviewManager.launches()
        rate(5, release = true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(launches + 1, ReviewManager.launches())
        // The first release rating starts no store activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        rate(5, release = true)
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // The second release rating goes to the store and adds no review launch.
        assertEquals(launches + 1, ReviewManager.launches())
    }
}
