/*
 * Drives the main screen's adjusters by taps, held presses and typed text, then checks the fields
 * shown, the total, the start button and the row saved in the database. A change reaches the
 * database first and returns to the screen through the view model's quick setting, so `change`
 * waits for a new setting object that meets a predicate before anything is asserted. Tests that
 * write the row directly with `save` wait on the rendered text instead. Rep-based mode, a later
 * launch and a recreated screen are checked the same way, each reading the current screen through
 * `main`.
 */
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
    /**
     * Reassigned after every launch, because a later `launchMain` closes the earlier main screen.
     */
    private lateinit var main: MainActivity

    private fun adjuster(id: Int) = main.findViewById<IntervalAdjustmentView>(id)
    private fun shown(id: Int) = adjuster(id).let { "${it.minutesEditText.text}:${it.secondsEditText.text}" }
    private fun total() = main.findViewById<TextView>(R.id.totalWorkoutTimeText).text.toString()
    private fun startEnabled() = main.findViewById<View>(R.id.start_exercise_button).isEnabled
    /**
     * Builds an event at (0, 0) with zero times and dispatches it straight to the view; `tap`
     * sends DOWN then UP, which the adjuster buttons take as one step.
     */
    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    private fun tap(view: View) { touch(view, MotionEvent.ACTION_DOWN); touch(view, MotionEvent.ACTION_UP) }

    /**
     * Makes [change] and waits until the screen gets the row that the database reads after the save,
     * and that row meets [saved]; a row read before the save can't overwrite the change afterwards.
     */
    private fun change(saved: (IntervalSetting) -> Boolean, change: () -> Unit) {
        // The object before the change, compared by identity, so an older reload that happens to
        // match can't end the wait.
        val before = main.mainScreenViewModel.getQuickSetting().value
        change()
        idleUntil("the save") { main.mainScreenViewModel.getQuickSetting().value.let { it !== before && saved(it!!) } }
    }

    @Test
    fun aLaterLaunchShowsWhatWasSaved() {
        main = launchMain().get()
        save { workTime = 45; totalSets = 3; cooldownTime = 60 }
        main = launchMain().get()
        assertEquals("00:45", shown(R.id.workIntervalAdjustment))
        assertEquals("3", adjuster(R.id.setsCountAdjustment).secondsEditText.text.toString())
        assertEquals("01:00", shown(R.id.cooldownIntervalAdjustment))
        // 3 × 45 + 2 × 30 + 60 = 255 s, shown as 4:15; rest keeps its 30 s.
        assertEquals("4:15", total())
    }

    @Test
    fun buttonsAndTypingChangeAndSaveEachValue() {
        main = launchMain().get()
        val work = adjuster(R.id.workIntervalAdjustment)
        // One tap adds a second: 90 becomes 91, and with 10 sets the total grows by 10 s, 19:30 to
        // 19:40.
        change({ it.workTime == 91 }) { tap(work.plusButton) }
        assertEquals("19:40", total())
        assertEquals("01:31", shown(R.id.workIntervalAdjustment))
        change({ it.workTime == 90 }) { tap(work.minButton) }
        // Each adjuster steps by one unit: rest 30 to 29, sets 10 to 11, cooldown 0 to 1.
        change({ it.restTime == 29 }) { tap(adjuster(R.id.restIntervalAdjustment).minButton) }
        change({ it.totalSets == 11 }) { tap(adjuster(R.id.setsCountAdjustment).plusButton) }
        change({ it.cooldownTime == 1 }) { tap(adjuster(R.id.cooldownIntervalAdjustment).plusButton) }

        // Held: a step at 250 ms, then every 75 ms, and nothing saved until the release step.
        val rest = adjuster(R.id.restIntervalAdjustment)
        touch(rest.plusButton, MotionEvent.ACTION_DOWN)
        // Only the main looper's clock moves 400 ms here; steps at 250, 325 and 400 ms take the
        // shown rest from 29 to 32.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals("00:32", shown(R.id.restIntervalAdjustment))
        idleFor(200)
        assertEquals(29, saved().restTime)
        // The release adds one more step, 32 to 33, and only then is the value saved.
        change({ it.restTime == 33 }) { touch(rest.plusButton, MotionEvent.ACTION_UP) }

        // The seconds shown stay: 2 × 60 + 33 = 153 s, then seconds "5" gives 2 × 60 + 5 = 125 s.
        change({ it.restTime == 153 }) { rest.minutesEditText.setText("2") }
        change({ it.restTime == 125 }) { rest.secondsEditText.setText("5") }
        change({ it.totalSets == 0 }) { adjuster(R.id.setsCountAdjustment).secondsEditText.setText("0") }
        assertEquals("0", total())
        assertFalse(startEnabled())
    }

    @Test
    fun valuesAreClampedAsTheAdjusterSays() {
        main = launchMain().get()
        val work = adjuster(R.id.workIntervalAdjustment)
        // Minutes above 59 become 59 with the seconds kept, 59 × 60 + 30 = 3570 s; seconds above
        // 59 become 59, giving 3599 s.
        change({ it.workTime == 59 * 60 + 30 }) { work.minutesEditText.setText("75") }
        assertEquals(59 * 60 + 30, work.getIntervalValue())
        change({ it.workTime == 3599 }) { work.secondsEditText.setText("75") }
        assertEquals("59:59", shown(R.id.workIntervalAdjustment))
        // The + button can reach 3600 s, one step past what typing allows, and stops there.
        change({ it.workTime == 3600 }) { tap(work.plusButton) }
        tap(work.plusButton)
        assertEquals("60:00", shown(R.id.workIntervalAdjustment))

        // An empty field counts as 0.
        change({ it.workTime == 0 }) { work.minutesEditText.setText("") }
        tap(work.minButton)
        assertEquals("00:00", shown(R.id.workIntervalAdjustment))

        val sets = adjuster(R.id.setsCountAdjustment)
        // Sets stop at 999, and an empty sets field counts as 0, below which minus does nothing.
        change({ it.totalSets == 999 }) { sets.secondsEditText.setText("999") }
        tap(sets.plusButton)
        assertEquals("999", sets.secondsEditText.text.toString())
        change({ it.totalSets == 0 }) { sets.secondsEditText.setText("") }
        tap(sets.minButton)
        assertEquals("0", sets.secondsEditText.text.toString())
    }

    @Test
    fun totalTimeText() {
        // A view model with no setting loaded formats its total as "00:00", unlike the "0" a
        // loaded setting with no sets gives.
        assertEquals("00:00", MainScreenViewModel(app).calculateTotalWorkoutTime())
        main = launchMain().get()
        save { workTime = 3600; totalSets = 2 }
        // 2 × 3600 s plus one 30 s rest is 7230 s, shown as h:mm:ss.
        idleUntil("h:mm:ss") { total() == "2:00:30" }
        save { workTime = 20; restTime = 10; totalSets = 1 }
        // One set of 20 s with no cooldown has no rest, and a total under a minute shows as bare
        // seconds.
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
        // With work at 0, turning rep-based on saves a work time of 1.
        change({ it.isRepBased && it.workTime == 1 }) { main.findViewById<View>(R.id.toggle_rep_based).performClick() }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.workTimeDependCaption).visibility)
        for (id in listOf(R.id.totalWorkoutTimeText, R.id.totalWorkoutCaption, R.id.workIntervalAdjustment)) {
            // INVISIBLE, not GONE: these views keep their place in the layout while hidden.
            assertEquals(View.INVISIBLE, main.findViewById<View>(id).visibility)
        }

        main = launchMain().get()
        // A fresh launch restores the checked rep-based button from the saved row.
        assertTrue(main.repBasedButton.isChecked)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.workTimeDependCaption).visibility)

        change({ !it.isRepBased }) { main.timeBasedButton.performClick() }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.totalWorkoutTimeText).visibility)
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
        // 500 s is 8 × 60 + 20, shown as "08:20" by the recreated adjuster.
        assertEquals("08:20", shown(R.id.restIntervalAdjustment))
    }
}
