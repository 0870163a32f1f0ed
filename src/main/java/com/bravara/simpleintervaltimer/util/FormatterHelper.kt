/*
 * Splits a count of seconds into minutes and seconds, or into hours, minutes and seconds. It also
 * maps a timer state to a color resource. Any state other than work, rest or prepare gets the
 * cooldown color.
 */
package com.bravara.simpleintervaltimer.util

import com.bravara.simpleintervaltimer.R

object FormatterHelper {

    /**
     * Minutes are not capped at 59, so 3725 gives [62, 5].
     */
    fun splitTimeComponentsNoHour(totalTime:Int) : IntArray {
        val secondTime = totalTime % 60
        val minutesTime = totalTime / 60

        return intArrayOf(minutesTime, secondTime)
    }

    /**
     * Minutes wrap at each hour, so 3725 gives [1, 2, 5].
     */
    fun splitTimeComponents(totalTime : Int): IntArray {
        val secondTime = totalTime % 60
        val minutesTime = (totalTime / 60) % 60
        val hourTime = (totalTime / 3600)

        return intArrayOf(hourTime, minutesTime, secondTime)
    }

    fun findBackgroundColor(state: String) : Int {
        return when(state) {
            IntervalTimerLogic.STATE_WORK -> R.color.workPhase
            IntervalTimerLogic.STATE_REST -> R.color.restPhase
            IntervalTimerLogic.STATE_PREPARE -> R.color.preparePhase
            else -> R.color.cooldownPhase
        }
    }
}
