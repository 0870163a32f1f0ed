/*
 * Runs workouts from the main screen's start button through the foreground service and the workout
 * screen, and also drives the timer logic alone with a listener. `screen` reduces the workout
 * screen to "label|sets|time|phase", the phase found by matching the background colour against the
 * four phase colours, and `watch` gathers each new such string while AppHost runs the looper, so a
 * whole sequence of phases is compared at once. Sounds are counted from Robolectric's shadow of
 * the service's SoundPool, and the music stream's volume is read to see what a workout raises and
 * restores.
 */
package com.bravara.simpleintervaltimer

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.bravara.simpleintervaltimer.event.TimeCounterEvent
import com.bravara.simpleintervaltimer.event.TimerPausedEvent
import com.bravara.simpleintervaltimer.model.IntervalSetting
import com.bravara.simpleintervaltimer.service.WorkoutForegroundService
import com.bravara.simpleintervaltimer.util.IntervalTimerLogic
import com.bravara.simpleintervaltimer.view.MainActivity_
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WorkoutTest : AppHost() {
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val music get() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

    /**
     * 0 once the service has gone, so sound counts must be read while it still runs.
     */
    private fun played(sound: Int) = workoutService?.soundPool?.let { shadowOf(it).getResourcePlaybacks(sound).size } ?: 0

    /** What the workout screen shows: label, set counter, time, and whether the background has the phase's colour. */
    private fun screen() = with(workout) {
        val color = (mainContainer.background as ColorDrawable).color
        // `first` throws if the background matches none of the four phase colours.
        val phase = mapOf(R.color.preparePhase to "prepare", R.color.workPhase to "work", R.color.restPhase to "rest",
            R.color.cooldownPhase to "cooldown").entries.first { getColor(it.key) == color }.value
        "${stateNameText.text}|${setsCounterText.text}|${timerText.text}|$phase"
    }

    /** Each different screen the workout shows until [done]. */
    private fun watch(what: String, timeoutMs: Long = 15_000, done: () -> Boolean): List<String> {
        val seen = mutableListOf<String>()
        // A string is added only when it differs from the previous one, so a screen that lasts
        // many looper passes counts once.
        idleUntil(what, timeoutMs) { screen().let { if (seen.lastOrNull() != it) seen.add(it) }; done() }
        return seen
    }

    private fun isShown(view: View) = view.visibility == View.VISIBLE

    @Test
    fun startSendsTheSettingToTheServiceAndOpensTheWorkoutScreen() {
        startWorkout { }
        val sent = shadowOf(app).peekNextStartedService()
        assertEquals("START_WORKOUT", sent.action)
        assertEquals(1, sent.getIntExtra("ARG_SETTING_ID", -1))
        // The service loads the sent row; 90 is the quick setting's default work time.
        idleUntil("the setting loaded") { workoutService?.currentSetting?.workTime == 90 }
    }

    @Test
    fun aTimedWorkoutRunsEachPhaseThenReturnsToTheMainScreen() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        startWorkout { prepareTime = 2; workTime = 2; restTime = 1; totalSets = 2; cooldownTime = 1 }
        // From 0 the service raises the music volume to half its maximum, and after the end it is
        // back at 0.
        idleUntil("the raised volume") { music == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 }
        val ready = app.getString(R.string.get_ready)
        // The screen before the first tick is left out.
        val seen = watch("finished") { workout.stateNameText.text == "finished" }.dropWhile { it == "$ready|||prepare" }
        val go = app.getString(R.string.lets_go)
        // Rest comes only between sets, the set counter is blank outside work and rest, each phase
        // counts down from its length to 1, and the finished screen keeps the cooldown colour.
        assertEquals(listOf("$ready||2|prepare", "$ready||1|prepare", "$go|1 / 2|2|work", "$go|1 / 2|1|work",
            "rest|1 / 2|1|rest", "$go|2 / 2|2|work", "$go|2 / 2|1|work", "cooldown||1|cooldown", "finished|||cooldown"), seen)
        for (sound in listOf(R.raw.beep_1, R.raw.work_sound, R.raw.rest_sound, R.raw.end_sound)) assertTrue(played(sound) > 0)

        // Finished: pause events and Back are ignored.
        EventBus.getDefault().post(TimerPausedEvent(true))
        workout.onBackPressed()
        idleFor(100)
        assertFalse(isShown(workout.buttonResume))
        assertNull(ShadowDialog.getLatestDialog())

        // Within 4 s of finishing, the screen closes, the service stops and the main screen is
        // started.
        idleUntil("the main screen", 4000) { workout.isFinishing && workoutService == null }
        assertEquals(MainActivity_::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(0, music)
    }

    @Test
    fun pauseStopsTheCountdownAndResumeGoesOn() {
        startWorkout { prepareTime = 0; workTime = 10 }
        idleUntil("work 8") { workout.timerText.text == "8" }
        workout.buttonPause.performClick()
        assertTrue(isShown(workout.buttonResume) && !isShown(workout.buttonPause))
        idleFor(1500)
        // 1.5 s after the pause the time still reads 8.
        assertEquals("8", workout.timerText.text)
        workout.buttonResume.performClick()
        assertTrue(isShown(workout.buttonPause) && !isShown(workout.buttonResume))
        // After resume the next distinct time is 7, so no second is skipped.
        assertEquals(listOf("8", "7"), watch("work 7") { workout.timerText.text == "7" }.map { it.split("|")[2] })
    }

    @Test
    fun repBasedWorkWaitsForNextPhase() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        startWorkout(repBased = true) { prepareTime = 1; workTime = 1; restTime = 1; totalSets = 2; cooldownTime = 1 }
        watch("rep-based work") { isShown(workout.buttonNextPhase) }
        val beeps = played(R.raw.beep_1)
        idleFor(1500)
        assertEquals("${app.getString(R.string.lets_go)}|1 / 2||work", screen())
        assertFalse(isShown(workout.buttonPause) || isShown(workout.buttonResume))
        // While rep-based work waits, the screen shows no time, neither pause nor resume, and no
        // beeps play.
        assertEquals(beeps, played(R.raw.beep_1))

        workout.buttonNextPhase.performClick()
        // A NEXT_PHASE intent sent right after the click still leads to one rest and then set 2's
        // work.
        app.startService(Intent(app, WorkoutForegroundService::class.java).setAction("NEXT_PHASE"))
        assertEquals("rest|1 / 2|1|rest", watch("rest") { workout.stateNameText.text == "rest" }.last())
        idleUntil("set 2") { isShown(workout.buttonNextPhase) }
        assertEquals("${app.getString(R.string.lets_go)}|2 / 2||work", screen())
        workout.buttonNextPhase.performClick()
        idleUntil("cooldown") { workout.stateNameText.text == "cooldown" }
        idleUntil("the end", 5000) { workoutService == null }
        assertEquals(0, music)
    }

    @Test
    fun backAsksBeforeEndingTheWorkout() {
        startWorkout { }
        // Presses Back and returns the newest dialog.
        fun confirm() = workout.onBackPressed().let { ShadowDialog.getLatestDialog() as AlertDialog }
        var dialog = confirm()
        assertEquals(app.getString(R.string.sure_to_exit), dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleFor(100)
        assertFalse(dialog.isShowing)
        // The neutral button closes the dialog and keeps the workout.
        assertFalse(workout.isFinishing)

        dialog = confirm()
        idleUntil("the dialog to close by itself", 4000) { !dialog.isShowing }
        assertFalse(workout.isFinishing)
        // Left alone, the dialog closes within 4 s and the timer keeps running.
        assertTrue(workoutService!!.timerLogic!!.isRunning())

        confirm().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the screen to close and the service to stop") { workout.isFinishing && workoutService == null }
    }

    @Test
    fun timerLogicSkipsEmptyPhasesAndCountsSetsOnRestToWork() {
        val events = mutableListOf<String>()
        // Constructor defaults apart from no prepare time and two sets.
        val setting = IntervalSetting(1, 0).apply { prepareTime = 0; totalSets = 2 }
        val logic = IntervalTimerLogic(setting, object : IntervalTimerLogic.IntervalListener {
            override fun onToWork(isRepBased: Boolean) { events.add("toWork") }
            override fun onToRest() { events.add("toRest") }
            override fun onTick(timeCounterEvent: TimeCounterEvent) { events.add("${timeCounterEvent.state}${timeCounterEvent.currentSet}") }
            override fun onFinished() { events.add("onFinished") }
        })
        logic.start()
        idleUntil("finished") { !logic.isRunning() }
        idleFor(1200)
        // No toRest in the list; toWork fires again for set 2, the final tick reports finished
        // with set 0 before onFinished, and 1.2 s more adds nothing.
        assertEquals(listOf("toWork", "work1", "toWork", "work2", "finished0", "onFinished"), events)
    }

    @Test
    fun theServiceBeepsOnEveryPrepareTickAndTheLastThreeSecondsOfWork() {
        startWorkout { prepareTime = 4; workTime = 4; totalSets = 1 }
        idleUntil("finished") { workout.stateNameText.text == "finished" }
        // Prepare 4, 3, 2, 1 and work 3, 2, 1; not work 4.
        assertEquals(7, played(R.raw.beep_1))
    }

    @Test
    fun aSettingWithNoSetsEndsAtOnce() {
        // Launching first makes the quick setting row exist before it is changed and sent straight
        // to the service.
        launchMain()
        save { totalSets = 0 }
        app.startService(Intent(app, WorkoutForegroundService::class.java).setAction("START_WORKOUT").putExtra("ARG_SETTING_ID", 1))
        idleUntil("the end") { workoutService == null }
        // With no sets, the service stops and starts the main screen without the workout screen
        // ever opening.
        assertEquals(MainActivity_::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
