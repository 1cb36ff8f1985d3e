/*
 * Tests small library helpers. AnalyticsMemoryHandler runs posts on the main looper and drops any
 * still queued at onDestroy. The onEnd extension fires once when an animator ends.
 * TimeConsumingUtil keeps nested timers on a stack and logs each step under the IxtafenLog tag,
 * and videoUtil hands its callback to VideoAd.
 */
package com.ixtafen.lib

import android.animation.ValueAnimator
import android.os.Looper
import com.ixtafen.event.util.AnalyticsMemoryHandler
import com.ixtafen.lib.core.tools.TimeConsumingUtil
import com.ixtafen.lib.core.tools.onEnd
import com.ixtafen.videoad.VideoAd
import com.ixtafen.videomodule.VideoAdCallback
import com.ixtafen.videomodule.videoUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.EmptyStackException

@RunWith(RobolectricTestRunner::class)
class LibToolsTest {

    @Test
    fun handlerPostsOnMainLooperAndDropsAfterDestroy() {
        val ran = mutableListOf<String>()
        val handler = AnalyticsMemoryHandler()
        handler.post { ran += "before" }
        AnalyticsMemoryHandler.postDelayed({ ran += "delayed" }, 100)
        shadowOf(Looper.getMainLooper()).idle()
        // A plain idle runs only tasks already due, so the 100 ms post waits until the clock is
        // moved below.
        assertEquals(listOf("before"), ran)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertEquals(listOf("before", "delayed"), ran)
        handler.post { ran += "after" }
        // The post queued before onDestroy never runs.
        handler.onDestroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("before", "delayed"), ran)
    }

    @Test
    fun animatorEndCallbackFires() {
        var ended = 0
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(50)
        animator.onEnd { ended++ }
        animator.start()
        // Advancing 100 ms outlasts the 50 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertEquals(1, ended)
    }

    @Test
    fun timersNestAndStepTheInnermost() {
        ShadowLog.clear()
        TimeConsumingUtil.begin("outer")
        TimeConsumingUtil.begin("inner")
        // Steps and ends go to the innermost timer: a plain nextStep logs step 1, nextStep(7) logs
        // 7, and each end pops one timer.
        TimeConsumingUtil.nextStep()
        TimeConsumingUtil.end()
        TimeConsumingUtil.nextStep(7)
        TimeConsumingUtil.end()
        val lines = ShadowLog.getLogsForTag("IxtafenLog").map { it.msg }
        assertEquals(4, lines.size)
        assertTrue(lines[0].contains("【inner】(1)"))
        assertTrue(lines[1].contains("【inner】(end)"))
        assertTrue(lines[2].contains("【outer】(7)"))
        assertTrue(lines[3].contains("【outer】(end)"))
        // A third end finds the stack empty and throws EmptyStackException; the AssertionError is
        // raised only if it does not.
        try {
            TimeConsumingUtil.end()
            throw AssertionError("end without begin must fail")
        } catch (expected: EmptyStackException) {
        }
    }

    @Test
    fun showVideoHandsTheCallbackToTheVideoAd() {
        videoUtil().showVideo(RuntimeEnvironment.getApplication())
        assertTrue(VideoAd.current() is VideoAdCallback)
    }
}
