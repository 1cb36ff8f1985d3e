/*
 * Logs elapsed times for named, possibly nested, timing sections. begin pushes a TimeInfo on a
 * stack, nextStep logs on the innermost one, and end pops it and logs final figures, so calls pair
 * up in last-in, first-out order.
 */
package com.ixtafen.lib.core.tools

import com.ixtafen.lib.log.IxtafenLog
import java.util.Stack

object TimeConsumingUtil {

    class TimeInfo(val name: String) {
        var beginTime = System.currentTimeMillis()
        var stepTime = beginTime
        private var step = 0

        fun nextStep(index: Int = -1) {
            if (beginTime == 0L) {
                beginTime = System.currentTimeMillis()
                stepTime = beginTime
            }
            step++
            val curTime = System.currentTimeMillis()
            val stepCost = curTime - stepTime
            val total = curTime - beginTime
            IxtafenLog.i("【耗时统计】【${name}】(${if (index < 0) step else index})步骤耗时:${getUseTimeDes(stepCost)},总耗时:${getUseTimeDes(total)}" )
            // Re-read after logging so the next step excludes logging time; e.g. begin at 1000 and
            // nextStep at 1250 logs step 1 cost 250ms, total 250ms.
            stepTime = System.currentTimeMillis()
        }

        fun end() {
            val curTime = System.currentTimeMillis()
            val stepCost = curTime - stepTime
            val total = curTime - beginTime
            IxtafenLog.i("【耗时统计】【${name}】(end)步骤耗时:${getUseTimeDes(stepCost)},总耗时:${getUseTimeDes(total)}" )
        }
    }

    private val timers = Stack<TimeInfo>()

    @JvmStatic
    fun begin(name: String) {
        timers.push(TimeInfo(name))
    }

    @JvmStatic
    fun nextStep(index: Int = -1) {
        // peek and pop on an empty Stack throw EmptyStackException, so nextStep and end need an
        // unmatched begin before them.
        timers.peek().nextStep(index)
    }

    @JvmStatic
    fun end() {
        timers.pop().end()
    }

    private fun getUseTimeDes(time: Long): String {
        return "${time}毫秒"
    }
}
