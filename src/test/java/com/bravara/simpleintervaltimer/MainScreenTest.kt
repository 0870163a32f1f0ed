package com.bravara.simpleintervaltimer

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.bravara.simpleintervaltimer.model.IntervalSetting
import com.bravara.simpleintervaltimer.view.IntervalAdjustmentView
import com.bravara.simpleintervaltimer.view.MainActivity
import com.bravara.simpleintervaltimer.viewmodel.MainScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MainScreenTest : AppHost() {
    private lateinit var main: MainActivity

    private fun adjuster(id: Int) = main.findViewById<IntervalAdjustmentView>(id)
    private fun shown(id: Int) = adjuster(id).let { "${it.minutesEditText.text}:${it.secondsEditText.text}" }
    private fun total() = main.findViewById<TextView>(R.id.totalWorkoutTimeText).text.toString()
    private fun startEnabled() = main.findViewById<View>(R.id.start_exercise_button).isEnabled
    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    private fun tap(view: View) { touch(view, MotionEvent.ACTION_DOWN); touch(view, MotionEvent.ACTION_UP) }
    private fun savedWhen(condition: (IntervalSetting) -> Boolean) = idleUntil("the save") { condition(saved()) }

    @Test
    fun aLaterLaunchShowsWhatWasSaved() {
        main = launchMain().get()
        save { workTime = 45; totalSets = 3; cooldownTime = 60 }
        main = launchMain().get()
        assertEquals("00:45", shown(R.id.workIntervalAdjustment))
        assertEquals("3", adjuster(R.id.setsCountAdjustment).secondsEditText.text.toString())
        assertEquals("01:00", shown(R.id.cooldownIntervalAdjustment))
        assertEquals("4:15", total())
    }

    @Test
    fun buttonsAndTypingChangeAndSaveEachValue() {
        main = launchMain().get()
        val work = adjuster(R.id.workIntervalAdjustment)
        tap(work.plusButton)
        savedWhen { it.workTime == 91 }
        idleUntil("the total") { total() == "19:40" }
        assertEquals("01:31", shown(R.id.workIntervalAdjustment))
        tap(work.minButton)
        savedWhen { it.workTime == 90 }
        tap(adjuster(R.id.restIntervalAdjustment).minButton)
        savedWhen { it.restTime == 29 }
        tap(adjuster(R.id.setsCountAdjustment).plusButton)
        savedWhen { it.totalSets == 11 }
        tap(adjuster(R.id.cooldownIntervalAdjustment).plusButton)
        savedWhen { it.cooldownTime == 1 }

        // Held: a step at 250 ms, then every 75 ms, and nothing saved until the release step.
        val rest = adjuster(R.id.restIntervalAdjustment)
        touch(rest.plusButton, MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals("00:32", shown(R.id.restIntervalAdjustment))
        idleFor(200)
        assertEquals(29, saved().restTime)
        touch(rest.plusButton, MotionEvent.ACTION_UP)
        savedWhen { it.restTime == 33 }

        rest.minutesEditText.setText("2")
        savedWhen { it.restTime == 153 }
        rest.secondsEditText.setText("5")
        savedWhen { it.restTime == 125 }
        adjuster(R.id.setsCountAdjustment).secondsEditText.setText("0")
        savedWhen { it.totalSets == 0 }
        idleUntil("the total") { total() == "0" }
        assertFalse(startEnabled())
    }

    @Test
    fun valuesAreClampedAsTheAdjusterSays() {
        main = launchMain().get()
        val work = adjuster(R.id.workIntervalAdjustment)
        work.minutesEditText.setText("75")
        assertEquals(59 * 60 + 30, work.getIntervalValue())
        work.secondsEditText.setText("75")
        assertEquals("59:59", shown(R.id.workIntervalAdjustment))
        tap(work.plusButton)
        tap(work.plusButton)
        assertEquals("60:00", shown(R.id.workIntervalAdjustment))
        savedWhen { it.workTime == 3600 }

        // An empty field counts as 0.
        val cooldown = adjuster(R.id.cooldownIntervalAdjustment)
        cooldown.minutesEditText.setText("")
        tap(cooldown.minButton)
        assertEquals("00:00", shown(R.id.cooldownIntervalAdjustment))

        val sets = adjuster(R.id.setsCountAdjustment)
        sets.secondsEditText.setText("999")
        tap(sets.plusButton)
        assertEquals("999", sets.secondsEditText.text.toString())
        sets.secondsEditText.setText("")
        tap(sets.minButton)
        assertEquals("0", sets.secondsEditText.text.toString())
        savedWhen { it.totalSets == 0 }
    }

    @Test
    fun totalTimeText() {
        assertEquals("00:00", MainScreenViewModel(app).calculateTotalWorkoutTime())
        main = launchMain().get()
        save { workTime = 3600; totalSets = 2 }
        idleUntil("h:mm:ss") { total() == "2:00:30" }
        save { workTime = 20; restTime = 10; totalSets = 1 }
        idleUntil("bare seconds") { total() == "20" }
        assertTrue(startEnabled())
        save { totalSets = 0 }
        idleUntil("no sets") { total() == "0" }
        assertFalse(startEnabled())
    }

    @Test
    fun repBasedHidesTheWorkTimeAndIsSaved() {
        main = launchMain().get()
        save { workTime = 0 }
        idleUntil("work 0") { shown(R.id.workIntervalAdjustment) == "00:00" }
        main.findViewById<View>(R.id.toggle_rep_based).performClick()
        savedWhen { it.isRepBased && it.workTime == 1 }
        idleUntil("rep-based screen") { main.findViewById<View>(R.id.workTimeDependCaption).visibility == View.VISIBLE }
        for (id in listOf(R.id.totalWorkoutTimeText, R.id.totalWorkoutCaption, R.id.workIntervalAdjustment)) {
            assertEquals(View.INVISIBLE, main.findViewById<View>(id).visibility)
        }

        main = launchMain().get()
        assertTrue(main.repBasedButton.isChecked)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.workTimeDependCaption).visibility)

        main.timeBasedButton.performClick()
        savedWhen { !it.isRepBased }
        idleUntil("time-based screen") { main.findViewById<View>(R.id.totalWorkoutTimeText).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, adjuster(R.id.workIntervalAdjustment).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.workTimeDependCaption).visibility)
    }

    @Test
    fun anAdjusterKeepsItsValueWhenTheScreenIsRecreated() {
        val controller = launchMain()
        // A value shown but not yet saved, as while + is held.
        controller.get().restIntervalAdjustment.setInterval(500, false)
        main = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("08:20", shown(R.id.restIntervalAdjustment))
    }
}
