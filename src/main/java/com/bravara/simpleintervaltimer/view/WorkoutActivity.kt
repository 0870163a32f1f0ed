/*
 * Shows a running interval workout and relays the user's controls to WorkoutForegroundService.
 * Pause, resume, next-phase and end actions go to the service as action intents. Progress arrives
 * as sticky EventBus events, which are drawn into the sets counter, timer, state label, background
 * colour and button visibility. While the screen is in the background the service is asked to show
 * its notification, and to hide it again on return. Back opens a confirmation dialog that closes
 * itself after three seconds.
 */
package com.bravara.simpleintervaltimer.view

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.bravara.simpleintervaltimer.R
import com.bravara.simpleintervaltimer.event.TimeCounterEvent
import com.bravara.simpleintervaltimer.event.TimerPausedEvent
import com.bravara.simpleintervaltimer.event.WorkoutCompletedEvent
import com.bravara.simpleintervaltimer.service.WorkoutForegroundService
import com.bravara.simpleintervaltimer.util.AdManager
import com.bravara.simpleintervaltimer.util.FormatterHelper
import com.bravara.simpleintervaltimer.util.IntervalTimerLogic

import java.util.Timer
import java.util.TimerTask

import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@EActivity(R.layout.activity_workout)
open class WorkoutActivity : AppCompatActivity() {

    companion object {
        const val TAG = "WorkoutActivity"
    }

    /**
     * Each view is found by the id that matches the field name, and only after the layout is set,
     * so these fields must not be read earlier in onCreate.
     */
    @ViewById lateinit var setsCounterText: TextView
    @ViewById lateinit var timerText: TextView
    @ViewById lateinit var stateNameText: TextView
    @ViewById lateinit var buttonPause: ImageButton
    @ViewById lateinit var buttonResume: ImageButton
    @ViewById lateinit var buttonNextPhase: MaterialButton
    @ViewById lateinit var mainContainer: ConstraintLayout
    lateinit var eventBus: EventBus
    lateinit var prepareString: String
    lateinit var workString: String
    private var autoDismissTimer: Timer? = null
    /**
     * Becomes true when the FINISHED state arrives or the user ends the workout, and is never
     * cleared. Once true it blocks the notification toggling, the back-press dialog and
     * pause-state button updates.
     */
    private var isEndingWorkout = false
    /**
     * Kept so that onPause and the auto-dismiss task can close the dialog.
     */
    private var confirmDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned here, because onStart registers on it.
        eventBus = EventBus.getDefault()
        prepareString = getString(R.string.get_ready)
        workString = getString(R.string.lets_go)
        AdManager.getManager(applicationContext).loadInterstitialAd()
    }

    override fun onStart() {
        super.onStart()
        // Because the subscribers are sticky, registering at once delivers the latest event of
        // each type, so the screen redraws the current state after returning from the background.
        eventBus.register(this)
    }

    override fun onStop() {
        eventBus.unregister(this)
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // Dismissing also fires the dialog's dismiss listener, which cancels the auto-dismiss
        // timer.
        confirmDialog?.dismiss()
        confirmDialog = null
        if (!isEndingWorkout) {
            showWorkoutNotification()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isEndingWorkout) {
            hideWorkoutNotification()
        }
    }

    @Click(R.id.buttonPause)
    fun onButtonPauseClicked() {
        // The buttons are swapped at once, and a later TimerPausedEvent sets them to match the
        // service's actual state.
        buttonPause.visibility = View.GONE
        buttonResume.visibility = View.VISIBLE

        // pause timer
        val pauseIntent = Intent(this, WorkoutForegroundService::class.java)
            .apply { action = WorkoutForegroundService.ACTION_PAUSE_WORKOUT }
        startService(pauseIntent)
    }

    @Click(R.id.buttonResume)
    fun onButtonResumeClicked() {
        buttonPause.visibility = View.VISIBLE
        buttonResume.visibility = View.GONE

        // resume timer
        val resumeIntent = Intent(this, WorkoutForegroundService::class.java)
            .apply { action = WorkoutForegroundService.ACTION_RESUME_WORKOUT }
        startService(resumeIntent)
    }

    @Click(R.id.buttonNextPhase)
    fun onButtonNextPhaseClicked() {
        // The next-phase button only appears in rep-based work phases, so the pause button is
        // restored once the skip is sent.
        buttonNextPhase.visibility = View.GONE
        buttonPause.visibility = View.VISIBLE
        buttonResume.visibility = View.GONE

        // skip to the next phase
        val nextPhaseIntent = Intent(this, WorkoutForegroundService::class.java)
            .apply { action = WorkoutForegroundService.ACTION_NEXT_PHASE }
        startService(nextPhaseIntent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(timeCounterEvent: TimeCounterEvent) {

        // The counter appears only in phases other than PREPARE, COOLDOWN and FINISHED. For
        // example, set 3 of 8 displays "3 / 8".
        if (timeCounterEvent.state != IntervalTimerLogic.STATE_PREPARE && timeCounterEvent.state != IntervalTimerLogic.STATE_COOLDOWN && timeCounterEvent.state != IntervalTimerLogic.STATE_FINISHED) {
            val currentSet = "${timeCounterEvent.currentSet} / ${timeCounterEvent.totalSets}"
            setsCounterText.text = currentSet
        } else {
            setsCounterText.text = ""
        }

        timerText.text = timeCounterEvent.formattedTime

        val colorId = FormatterHelper.findBackgroundColor(timeCounterEvent.state)
        mainContainer.setBackgroundColor(resources.getColor(colorId))

        // States other than PREPARE and WORK show their raw state string as the label.
        val stateText = when (timeCounterEvent.state) {
            IntervalTimerLogic.STATE_PREPARE -> prepareString
            IntervalTimerLogic.STATE_WORK -> workString
            else -> timeCounterEvent.state
        }
        stateNameText.text = stateText

        // Once finished, pause and resume are hidden for good. In a rep-based work phase, the time
        // written above is blanked and the next-phase button replaces pause and resume.
        if (timeCounterEvent.state == IntervalTimerLogic.STATE_FINISHED) {
            isEndingWorkout = true
            buttonPause.visibility = View.GONE
            buttonResume.visibility = View.GONE
        } else if (timeCounterEvent.state == IntervalTimerLogic.STATE_WORK && timeCounterEvent.isRepBased) {
            buttonPause.visibility = View.GONE
            buttonResume.visibility = View.GONE
            timerText.text = ""
            buttonNextPhase.visibility = View.VISIBLE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: TimerPausedEvent) {
        // Ignored after finishing, so a late pause event cannot bring back the hidden buttons.
        if (isEndingWorkout) {
            return
        }

        // show the right button
        if (buttonNextPhase.visibility == View.VISIBLE) {
            buttonPause.visibility = View.GONE
            buttonResume.visibility = View.GONE
        } else if (event.isPaused) {
            buttonPause.visibility = View.GONE
            buttonResume.visibility = View.VISIBLE
        } else {
            buttonPause.visibility = View.VISIBLE
            buttonResume.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: WorkoutCompletedEvent) {
        // Removing the sticky event stops a later registration from receiving it again and closing
        // the screen at once.
        eventBus.removeStickyEvent(event)
        finish()
    }

    private fun hideWorkoutNotification() {
        val intent = Intent(this, WorkoutForegroundService::class.java)
            .apply { action = WorkoutForegroundService.ACTION_HIDE_NOTIFICATION }
        startService(intent)
    }

    private fun showWorkoutNotification() {
        val intent = Intent(this, WorkoutForegroundService::class.java)
            .apply { action = WorkoutForegroundService.ACTION_SHOW_NOTIFICATION }
        startService(intent)
    }

    @SuppressWarnings("deprecated" )
    override fun onBackPressed() {
        // Super is not called, so back never closes the screen directly. While the workout is
        // ending, back is ignored.
        if (!isEndingWorkout) {
            confirmExit()
        }
    }

    private fun confirmExit() {
        // Either button or an outside tap closes the dialog, and every path cancels the
        // auto-dismiss timer through the listeners below.
        confirmDialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.sure_to_exit)
            .setPositiveButton(R.string.end_workout) { _, _ ->
                endCurrentWorkout()
            }
            .setNeutralButton(R.string.nope) { dialog, _ ->
                dialog.dismiss()
            }
            .setOnDismissListener {
                clearAutoDismissTimer()
            }
            .setOnCancelListener {
                clearAutoDismissTimer()
            }
            .show()

        // The java.util.Timer runs its task on its own thread, and after 3000 ms dismisses the
        // dialog if the user has not answered.
        autoDismissTimer = Timer()
        autoDismissTimer?.schedule(object : TimerTask() {
            override fun run() {
                confirmDialog?.dismiss()
            }
        }, 3000L)
    }

    private fun clearAutoDismissTimer() {
        // Null-safe, so calling it from both listeners and from endCurrentWorkout is harmless.
        autoDismissTimer?.cancel()
        autoDismissTimer = null
    }

    private fun resetUi() {
        setsCounterText.text = ""
        timerText.text = ""
        stateNameText.text = prepareString
        mainContainer.setBackgroundColor(resources.getColor(R.color.preparePhase))
    }

    private fun endCurrentWorkout() {
        // The timer is cleared first so it cannot fire against a finishing activity.
        clearAutoDismissTimer()
        stopWorkoutService()
        finish()
    }

    private fun stopWorkoutService() {
        // The flag is set before finish() runs, so the onPause that follows does not ask the
        // ending service to show its notification.
        isEndingWorkout = true

        val intent = Intent(this, WorkoutForegroundService::class.java)
            .apply { action = WorkoutForegroundService.ACTION_END_WORKOUT }
        startService(intent)
    }
}
