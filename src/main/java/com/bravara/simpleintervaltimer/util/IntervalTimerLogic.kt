/*
 * Runs an interval workout as a state machine. It moves from prepare to work, then alternates rest
 * and work for each set, then goes to cooldown and finishes. A java.util.Timer drives it with one
 * tick a second. Each tick holds the object's lock, advances the phase when its seconds have run
 * out, reports the formatted time left to the IntervalListener, and then counts down by one.
 * nextPhase sets the new state and its length and tells the listener about the change. pause keeps
 * the state, so resume carries on from the same second.
 */
package com.bravara.simpleintervaltimer.util

import com.bravara.simpleintervaltimer.event.TimeCounterEvent
import com.bravara.simpleintervaltimer.model.IntervalSetting
import java.util.Timer
import java.util.TimerTask

class IntervalTimerLogic(
    val setting: IntervalSetting,
    val intervalListener: IntervalListener
) {
    /**
     * This is null whenever no countdown is scheduled. isRunning and resume both rely on that.
     */
    var timer: Timer? = null
    var currentState: String = STATE_PREPARE
    /**
     * Holds the seconds left in the current phase.
     */
    var phaseInterval = -1
    var currentSet = 1
    var isFinished = false

    companion object {
        private const val TAG = "TimerLogic"
        const val STATE_PREPARE = "prepare"
        const val STATE_WORK = "work"
        const val STATE_REST = "rest"
        const val STATE_COOLDOWN = "cooldown"
        const val STATE_FINISHED = "finished"
    }

    fun start() {
        isFinished = false
        currentSet = 1
        currentState = STATE_PREPARE
        phaseInterval = setting.prepareTime

        // The first tick comes after 10 ms, so the prepare time shows almost at once.
        scheduleTimer(10)
    }

    private fun scheduleTimer(firstSchedule: Long = 0) {
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            // Holds the logic's lock, so a skip from another thread never runs inside a tick.
            override fun run(): Unit = synchronized(this@IntervalTimerLogic) {
                // A phase is switched on the tick that would show 0. With 3 seconds left, the
                // ticks show 3, 2, 1 and then the next phase's full length.
                if (phaseInterval <= 0) {
                    nextPhase()
                }

                val phaseRemainingTime = FormatterHelper.splitTimeComponentsNoHour(phaseInterval)

                val phaseFormatTime = String.format("%d:%02d", phaseRemainingTime[0], phaseRemainingTime[1])
                val displayFormatTime = when {
                    // Under a minute only the seconds show: 45 gives "45", while 75 gives "1:15".
                    phaseRemainingTime[0] <= 0 -> String.format("%d", phaseRemainingTime[1])
                    else -> phaseFormatTime
                }

                // When cooldown ends, nextPhase has already sent the finished event, so no regular
                // tick is sent after it.
                if (!isFinished) {
                    intervalListener.onTick(
                        TimeCounterEvent(
                            currentState,
                            currentSet,
                            setting.totalSets,
                            displayFormatTime,
                            phaseFormatTime,
                            phaseInterval,
                            setting.isRepBased
                        )
                    )
                }
                phaseInterval--

            }
        }, firstSchedule, 1000)
    }

    private fun nextPhase() {
        if (isFinished) {
            return
        }

        when(currentState) {
            STATE_PREPARE -> {
                // To work
                currentState = STATE_WORK
                phaseInterval = setting.workTime

                // For a rep-based setting, work is announced even when the work time is zero.
                if (phaseInterval > 0 || setting.isRepBased) {
                    intervalListener.onToWork(setting.isRepBased)
                }
            }
            STATE_WORK -> {
                // The last set goes to cooldown instead of rest. With totalSets 3, the work of set
                // 3 ends in cooldown.
                if (currentSet == setting.totalSets) {
                    // To cooldown
                    currentState = STATE_COOLDOWN
                    phaseInterval = setting.cooldownTime
                } else {
                    currentState = STATE_REST
                    phaseInterval = setting.restTime
                }

                // onToRest is called for both rest and cooldown, but only when the new phase has
                // time in it.
                if (phaseInterval > 0) {
                    intervalListener.onToRest()
                }
            }
            STATE_REST -> {
                currentState = STATE_WORK
                phaseInterval = setting.workTime

                // The set number grows only when a rest ends, so each set covers its work and the
                // rest after it.
                currentSet++

                if (phaseInterval > 0 || setting.isRepBased) {
                    intervalListener.onToWork(setting.isRepBased)
                }
            }
            STATE_COOLDOWN -> {
                // Finishing sends one last tick with STATE_FINISHED and empty times, then calls
                // onFinished and cancels the timer.
                isFinished = true
                intervalListener.onTick(
                    TimeCounterEvent(
                        STATE_FINISHED,
                        0,
                        0,
                        "",
                        "",
                        -1
                    )
                )
                intervalListener.onFinished()
                stop()
                return
            }
        }

        // A phase of length zero is passed straight through. With restTime 0, work goes directly
        // to the next set's work.
        if (phaseInterval == 0) {
            nextPhase()
        }
    }

    fun pause() {
        cleanupTimer()
    }

    fun resume() {
        // This return keeps a second timer from ticking alongside the first.
        if (timer != null) {
            return
        }

        // Ticking restarts 600 ms later with phaseInterval just as pause left it.
        scheduleTimer(600)
    }

    fun stop() {
        cleanupTimer()
    }

    /**
     * cancel stops any further ticks, and setting the timer to null marks the logic as not
     * running.
     */
    private fun cleanupTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    fun isRunning(): Boolean = timer != null

    @Synchronized
    fun skipToNextPhase() {
        // The new phase's length is shown on the next tick, which sees phaseInterval above zero
        // and does not advance again.
        nextPhase()
    }

    /**
     * Most callbacks run on the Timer's background thread. Those caused by skipToNextPhase run on
     * the caller's thread instead.
     */
    interface IntervalListener {
        fun onToWork(isRepBased : Boolean)

        fun onToRest()

        fun onTick(timeCounterEvent: TimeCounterEvent)

        fun onFinished()
    }
}
