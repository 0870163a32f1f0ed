/*
 * Drives the main interval-timer screen, where four adjustment views edit work, rest, sets and
 * cooldown through MainScreenViewModel. Each change goes to the view model, and the quick-setting
 * LiveData then redraws the screen. On each emission, the observer writes the values back into the
 * views, recomputes the total time, enables the start button, syncs the type toggle and shows or
 * hides the fields that depend on time. onCreate must set pref and the view model before the
 * @AfterViews method runs. onResume may schedule a one-off interstitial ad, which onPause cancels.
 */
package com.bravara.simpleintervaltimer.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.bravara.simpleintervaltimer.R
import com.bravara.simpleintervaltimer.listener.IntervalChangeListener
import com.bravara.simpleintervaltimer.service.WorkoutForegroundService
import com.bravara.simpleintervaltimer.util.AdManager
import com.bravara.simpleintervaltimer.util.SharedPrefHelper
import com.bravara.simpleintervaltimer.viewmodel.MainScreenViewModel
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById
import java.util.Timer
import java.util.TimerTask

/**
 * AndroidAnnotations generates a MainActivity_ subclass that inflates this layout and injects the
 * views, so the class must stay open.
 */
@EActivity(R.layout.main_layout)
open class MainActivity : AppCompatActivity() {

    /**
     * Injected by field name after the layout is set; they are not usable inside onCreate.
     */
    @ViewById lateinit var workIntervalAdjustment: IntervalAdjustmentView
    @ViewById lateinit var restIntervalAdjustment: IntervalAdjustmentView
    @ViewById lateinit var setsCountAdjustment: IntervalAdjustmentView
    @ViewById lateinit var cooldownIntervalAdjustment: IntervalAdjustmentView
    @ViewById lateinit var startExerciseButton: MaterialButton
    @ViewById lateinit var totalWorkoutTimeText: TextView

    /**
     * Explicit ids are needed here because these field names do not match the view ids.
     */
    @ViewById(R.id.toggle_time_based) lateinit var timeBasedButton: MaterialButton
    @ViewById(R.id.toggle_rep_based) lateinit var repBasedButton: MaterialButton
    @ViewById lateinit var workoutTypeToggleGroup: MaterialButtonToggleGroup

    @ViewById lateinit var workTimeDependCaption: TextView
    @ViewById lateinit var totalWorkoutCaption: TextView

    lateinit var pref: SharedPrefHelper
    lateinit var mainScreenViewModel: MainScreenViewModel

    /**
     * Kept so onPause can cancel an ad still waiting to show; it is null when nothing is
     * scheduled.
     */
    var adsShowTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pref = SharedPrefHelper(this)
        // initUis reads this field, so it has to be assigned here, before the annotated view setup
        // runs.
        mainScreenViewModel = ViewModelProvider(this).get(MainScreenViewModel::class.java)
    }

    @AfterViews
    fun initUis() {
        mainScreenViewModel.getQuickSetting().observe(this, Observer {
            // An emission with no setting leaves the screen as it is.
            if (it == null) return@Observer

            workIntervalAdjustment.setInterval(it.workTime, false)
            restIntervalAdjustment.setInterval(it.restTime, false)
            setsCountAdjustment.setInterval(it.totalSets, false)
            cooldownIntervalAdjustment.setInterval(it.cooldownTime, false)

            val newWorkoutDuration = mainScreenViewModel.calculateTotalWorkoutTime()
            totalWorkoutTimeText.text = newWorkoutDuration

            // Example: 0 sets disables the button outright, and 3 sets whose total duration comes
            // back as "0" also disable it.
            startExerciseButton.isEnabled = if (it.totalSets <= 0) false else newWorkoutDuration != "0"

            val buttonToCheck = if (it.isRepBased) R.id.toggle_rep_based else R.id.toggle_time_based
            // When the checked button changes, this fires onToggleChangedListener.
            workoutTypeToggleGroup.check(buttonToCheck)

            adjustRepBasedRelatedUi(it.isRepBased)
        })

        // Adjustments do not change other views directly; the updated setting comes back through
        // the observer above.
        workIntervalAdjustment.setListener(object : IntervalChangeListener {
            override fun onChanged(newInterval: Int) {
                mainScreenViewModel.updateWorkInterval(newInterval)
            }
        })

        restIntervalAdjustment.setListener(object : IntervalChangeListener {
            override fun onChanged(newInterval: Int) {
                mainScreenViewModel.updateRestInterval(newInterval)
            }
        })

        setsCountAdjustment.setListener(object : IntervalChangeListener {
            override fun onChanged(newInterval: Int) {
                mainScreenViewModel.updateSetsCount(newInterval)
            }
        })

        cooldownIntervalAdjustment.setListener(object : IntervalChangeListener {
            override fun onChanged(newInterval: Int) {
                mainScreenViewModel.updateCooldownInterval(newInterval)
            }
        })

        // One listener serves both buttons and tells them apart by identity.
        timeBasedButton.addOnCheckedChangeListener(onToggleChangedListener)
        repBasedButton.addOnCheckedChangeListener(onToggleChangedListener)
    }

    // A rep based workout needs a work interval of at least 1
    private val onToggleChangedListener = MaterialButton.OnCheckedChangeListener { button, isChecked ->
        // Only the button that is checked names the workout type; the one unchecked beside it
        // changes nothing.
        if (!isChecked) return@OnCheckedChangeListener
        // Any checked button other than the time-based one counts as rep based.
        val repBasedActivated = button != timeBasedButton
        mainScreenViewModel.setRepBasedWorkoutFlag(repBasedActivated)

        // Example: switching to rep based with a work interval of 0 raises it to 1, while an
        // interval of 5 is left alone.
        if (repBasedActivated && workIntervalAdjustment.getIntervalValue() == 0) workIntervalAdjustment.setInterval(1, true)
    }

    @Click(R.id.start_exercise_button)
    fun startExercise() {
        // showWorkoutActivity ignores a setting id of -1.
        showWorkoutActivity(mainScreenViewModel.getSettingId())
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared only once the timer task runs, so an ad cancelled by onPause is
        // tried again on the next resume.
        if (pref.isMustShowInterstititalAd()) {
            adsShowTimer = Timer()
            adsShowTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's own thread, so showing the ad is posted to the
                    // UI thread.
                    runOnUiThread {
                        AdManager.getManager(applicationContext).showInterstitialAd()
                    }

                    pref.setMustShowInterstititalAd(false)
                }
            }, 500)
        }
    }

    override fun onPause() {
        // If the screen is paused within the 500 ms delay, the pending ad task is dropped.
        adsShowTimer?.cancel()
        adsShowTimer = null
        super.onPause()
    }

    private fun showWorkoutActivity(settingId: Int) {
        // -1 means there is no setting to start, so neither the service nor the workout screen is
        // opened.
        if (settingId == -1) return
        val intent = Intent(this@MainActivity, WorkoutForegroundService::class.java)
        intent.action = WorkoutForegroundService.ACTION_START_WORKOUT
        intent.putExtra(WorkoutForegroundService.ARG_SETTING_ID, settingId)
        startService(intent)

        // WorkoutActivity_ is the generated subclass of the workout screen, and it is opened with
        // no extras.
        val workoutActivity = Intent(this@MainActivity, WorkoutActivity_::class.java)
        startActivity(workoutActivity)
    }

    /**
     * INVISIBLE keeps the hidden views' space in the layout, while the caption that depends on
     * work time is GONE in time mode and takes no space.
     */
    private fun adjustRepBasedRelatedUi(isRepBased:Boolean) {
        if (isRepBased) {
            totalWorkoutCaption.visibility = View.INVISIBLE
            totalWorkoutTimeText.visibility = View.INVISIBLE
            workIntervalAdjustment.visibility = View.INVISIBLE
            workTimeDependCaption.visibility = View.VISIBLE
        } else {
            totalWorkoutCaption.visibility = View.VISIBLE
            totalWorkoutTimeText.visibility = View.VISIBLE
            workIntervalAdjustment.visibility = View.VISIBLE
            workTimeDependCaption.visibility = View.GONE
        }
    }
}
