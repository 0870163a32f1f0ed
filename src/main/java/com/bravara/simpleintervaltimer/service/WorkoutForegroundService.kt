/*
 * Runs an interval workout as a started service that is controlled only through intent actions
 * sent to onStartCommand. Starting a workout loads an IntervalSetting on an IO thread. It then
 * builds an IntervalTimerLogic whose listener plays SoundPool cues, redraws the foreground
 * notification and posts sticky events on the default EventBus. The notification's buttons send
 * pause, resume, next-phase and stop actions back to this same service, so the service both draws
 * the controls and handles them. The stored last tick, the notification flag and the saved music
 * volume link these paths, and every shown way of ending a workout finishes in stopWorkout.
 */
package com.bravara.simpleintervaltimer.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.bravara.simpleintervaltimer.GeneralConstants
import com.bravara.simpleintervaltimer.IntervalApplication
import com.bravara.simpleintervaltimer.R
import com.bravara.simpleintervaltimer.event.TimeCounterEvent
import com.bravara.simpleintervaltimer.event.TimerPausedEvent
import com.bravara.simpleintervaltimer.event.WorkoutCompletedEvent
import com.bravara.simpleintervaltimer.model.IntervalSetting
import com.bravara.simpleintervaltimer.model.IntervalSettingRepository
import com.bravara.simpleintervaltimer.model.IntervalSettingRoomDatabase
import com.bravara.simpleintervaltimer.util.FormatterHelper
import com.bravara.simpleintervaltimer.util.IntervalTimerLogic
import com.bravara.simpleintervaltimer.util.SharedPrefHelper
import com.bravara.simpleintervaltimer.view.MainActivity_
import com.bravara.simpleintervaltimer.view.WorkoutActivity_

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.greenrobot.eventbus.EventBus

class WorkoutForegroundService : Service() {
    companion object {
        private const val TAG = "WorkoutService"
        /**
         * stopWorkout compares the workout's wall-clock length against this value. At or above it,
         * the interstitial-ad flag is set, the rate counter may be incremented and an analytics
         * event is logged.
         */
        private const val MIN_WORKOUT_TIME_BEFORE_ADS = 180000 // 3mins in millis

        /**
         * onStartCommand maps each of these action strings to one handler. The notification's
         * PendingIntents send SHOW_SCREEN, PAUSE, RESUME, NEXT_PHASE and STOP_FROM_NOTIF back to
         * this service.
         */
        const val ACTION_START_WORKOUT = "START_WORKOUT"
        const val ACTION_SHOW_SCREEN = "SHOW_SCREEN"
        const val ACTION_SHOW_NOTIFICATION = "SHOW_NOTIFICATION"
        const val ACTION_HIDE_NOTIFICATION = "HIDE_NOTIFICATION"
        const val ACTION_PAUSE_WORKOUT = "PAUSE_WORKOUT"
        const val ACTION_RESUME_WORKOUT = "RESUME_WORKOUT"
        const val ACTION_NEXT_PHASE = "NEXT_PHASE"
        const val ACTION_END_WORKOUT = "END_WORKOUT"
        const val ACTION_STOPPED_FROM_NOTIF = "STOP_FROM_NOTIF"

        /**
         * Extra holding the setting id for ACTION_START_WORKOUT. When the extra is absent, -1 is
         * passed to the repository lookup.
         */
        const val ARG_SETTING_ID = "ARG_SETTING_ID"
    }

    /**
     * Parent job of serviceScope, which is handed to the database. onDestroy cancels it, so work
     * launched in that scope ends with the service.
     */
    private val serviceJob: CompletableJob = Job()
    private val serviceScope: CoroutineScope = CoroutineScope(Dispatchers.Main + serviceJob)
    /**
     * Set when startWorkout's lookup emits, read by stopWorkout to choose the analytics event,
     * then cleared.
     */
    var currentSetting: IntervalSetting? = null

    var timerLogic: IntervalTimerLogic? = null

    lateinit var repository: IntervalSettingRepository
    lateinit var pref: SharedPrefHelper
    lateinit var notificationManager: NotificationManager
    private val eventBus: EventBus = EventBus.getDefault()
    /**
     * Latest tick, kept so the notification can be shown or redrawn between ticks. It is null
     * before the first tick and is set to null after onFinished.
     */
    var timeCounterEvent: TimeCounterEvent? = null
    /**
     * True only between showNotification and hideNotification or stopWorkout; notification updates
     * are skipped while it is false.
     */
    var isNotificationShown = false
    /**
     * Set by the first next-phase tap and cleared by the next onTick or by stopWorkout. Further
     * taps before the timer ticks are therefore ignored.
     */
    var isNextPhaseClicked = false

    var startWorkoutTimeMilis = 0L
    var endWorkoutTimeMilis = 0L

    lateinit var audioManager: AudioManager
    /**
     * Music volume read by autoAdjustAudio. A value of 0 means the stream was muted, and only then
     * is it raised and later set back to 0.
     */
    var userSelectedVolume = 0
    var maxMusicVolume = 0

    var soundPool: SoundPool? = null
    var silencePlayer: MediaPlayer? = null

    /**
     * Sample ids returned by SoundPool.load and passed to playSound.
     */
    var beepSound = 0
    var workSound = 0
    var restSound = 0
    var endSound = 0
    var silenceSound = 0

    /**
     * Localized labels shown as the notification text for the work and prepare states.
     */
    lateinit var prepareString: String
    lateinit var workString: String

    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * Everything created here lives for the whole service instance and is reused by any workout
     * started before onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Workout service created")
        val db = IntervalSettingRoomDatabase.getDatabase(
            application,
            serviceScope
        )
        prepareString = getString(R.string.get_ready)
        workString = getString(R.string.lets_go)
        pref = SharedPrefHelper(this)
        repository = IntervalSettingRepository(db.intervalSettingDao())
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Up to four cues can overlap, so a beep and a phase sound can play together.
        soundPool = SoundPool.Builder()
            .setAudioAttributes(audioAttributes)
            .setMaxStreams(4)
            .build()

        beepSound = soundPool!!.load(applicationContext, R.raw.beep_1, 1)
        workSound = soundPool!!.load(applicationContext, R.raw.work_sound, 1)
        restSound = soundPool!!.load(applicationContext, R.raw.rest_sound, 1)
        endSound = soundPool!!.load(applicationContext, R.raw.end_sound, 1)
        silenceSound = soundPool!!.load(applicationContext, R.raw.silence, 0)

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // Read once so that autoAdjustAudio can use half of it; for example, a maximum of 15 gives
        // 7 by integer division.
        maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // Looping silent player that startWorkout starts with the timer. Only onDestroy stops and
        // releases it.
        silencePlayer = MediaPlayer.create(this, R.raw.silence)
        silencePlayer?.apply {
            isLooping = true
            setVolume(1f, 1f)
        }
    }

    /**
     * After this the sound ids are no longer valid, and cancelling serviceJob ends the coroutines
     * started in serviceScope.
     */
    override fun onDestroy() {
        silencePlayer?.apply {
            stop()
            release()
        }

        soundPool?.release()
        serviceJob.cancel()
        super.onDestroy()
        Log.d(TAG, "Workout service stopped")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action is ignored; the result is whatever the base Service
        // returns for these arguments.
        intent?.let { i ->
            when (i.action) {
                ACTION_START_WORKOUT -> {
                    val settingId = i.getIntExtra(ARG_SETTING_ID, -1)
                    startWorkout(settingId)
                }

                ACTION_SHOW_SCREEN -> showWorkoutScreen()
                ACTION_SHOW_NOTIFICATION -> showNotification()
                ACTION_HIDE_NOTIFICATION -> hideNotification()
                ACTION_PAUSE_WORKOUT -> pauseWorkout()
                ACTION_RESUME_WORKOUT -> resumeWorkout()
                ACTION_NEXT_PHASE -> nextPhase()
                ACTION_END_WORKOUT -> stopWorkout()
                ACTION_STOPPED_FROM_NOTIF -> endWorkoutAndGoToMain()
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Leaves the foreground and removes the notification. onTick stops redrawing it until
     * showNotification runs again.
     */
    private fun hideNotification() {
        stopForeground(true)
        isNotificationShown = false
    }

    private fun showWorkoutScreen() {
        showWorkoutActivity(true)
    }

    private fun showNotification() {
        // Built from the stored tick, so the first frame already shows the current progress.
        // Before any tick it is the bare layout, with no title or button changes.
        startForeground(IntervalApplication.NOTIF_OBJECT_ID, createWorkoutNotification(timeCounterEvent))
        isNotificationShown = true
    }

    private fun startWorkout(intervalSettingId: Int) {
        startWorkoutTimeMilis = System.currentTimeMillis()
        // Clears sticky events from an earlier workout, so a screen that subscribes now gets no
        // stale tick or completion event.
        eventBus.removeAllStickyEvents()

        // The setting is read on the IO scheduler and handled on the main thread, where the timer
        // and its listener are created.
        repository.getSettingById(intervalSettingId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { t ->
                this.currentSetting = t
                currentSetting?.let { s ->
                    if (s.totalSets > 0) {
                        timerLogic = IntervalTimerLogic(
                            s,
                            object : IntervalTimerLogic.IntervalListener {
                                // Each tick re-enables next-phase, stores the event, redraws the
                                // notification if it is shown and posts the event sticky for
                                // screens that subscribe later.
                                override fun onTick(counterEvent: TimeCounterEvent) {
                                    isNextPhaseClicked = false
                                    this@WorkoutForegroundService.timeCounterEvent = counterEvent

                                    if (isNotificationShown) {
                                        updateNotification(counterEvent)
                                    }

                                    // Because && binds tighter than ||, every prepare tick beeps,
                                    // and any other tick beeps when rawSeconds is 0 to 3, except
                                    // during rep-based work. For example, a rest tick at 2 beeps,
                                    // while a rep-based work tick at 2 does not.
                                    if (counterEvent.state == IntervalTimerLogic.STATE_PREPARE
                                        || counterEvent.rawSeconds in 0..3
                                        && !(counterEvent.state == IntervalTimerLogic.STATE_WORK && counterEvent.isRepBased)
                                    ) {
                                        playSound(beepSound)
                                    }

                                    eventBus.postSticky(counterEvent)
                                }

                                override fun onToWork(isRepBased: Boolean) {
                                    playSound(workSound)

                                    // A rep-based set pauses at the start of work until next-phase
                                    // is sent. Passing false keeps the raised volume so the cues
                                    // stay audible.
                                    if (isRepBased) {
                                        pauseWorkout(false)
                                    }
                                }

                                override fun onToRest() {
                                    playSound(restSound)
                                }

                                override fun onFinished() {
                                    playSound(endSound)

                                    // Gives the end sound two seconds on a background delay, then
                                    // clears the stored tick on the main thread and ends the
                                    // workout.
                                    Observable.just(0)
                                        .subscribeOn(Schedulers.io())
                                        .delay(2, TimeUnit.SECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe {
                                            timeCounterEvent = null
                                            endWorkoutAndGoToMain()
                                        }
                                }

                            }
                        )
                        // The timer starts first, then a muted stream is raised, then the silent
                        // loop plays.
                        timerLogic?.start()
                        autoAdjustAudio()

                        silencePlayer?.start()
                    } else {
                        endWorkoutAndGoToMain()
                    }
                }
            }
    }


    private fun showWorkoutActivity(mustTransitionFromMainActivity: Boolean) {
        // CLEAR_TOP finishes the activities above an existing WorkoutActivity_ in its task instead
        // of stacking another one on top.
        val workoutIntent = Intent(this, WorkoutActivity_::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        if (mustTransitionFromMainActivity) {
            // Constructing back stack so that back button press in WorkoutActivity will go to MainActivity.
            val mainIntent = Intent(this, MainActivity_::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivities(arrayOf(mainIntent, workoutIntent))
        } else {
            startActivity(workoutIntent)
        }
    }

    private fun createWorkoutNotification(timeCounterEvent: TimeCounterEvent?): Notification {
        // From Android O on, the builder needs the channel id from IntervalApplication; older
        // versions use the constructor without a channel.
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, IntervalApplication.NOTIF_CHANNEL_1_ID)
        } else {
            Notification.Builder(this)
        }


        val showScreenIntent = Intent(this, WorkoutForegroundService::class.java).apply {
            action = ACTION_SHOW_SCREEN
        }

        // Tapping the body sends ACTION_SHOW_SCREEN to this service. The PendingIntents in this
        // file all use request code 0, but their actions differ, so each one is distinct.
        val pendingIntent = PendingIntent.getService(
            this,
            0,
            showScreenIntent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val smallView = createWorkoutRemoteView(timeCounterEvent)

        // Sound, vibration and lights are off and alerting happens once, so the per-tick notify
        // calls from onTick stay silent.
        return notificationBuilder
            .setSmallIcon(R.drawable.ic_resume)
            .setContent(smallView)
            .setSound(null)
            .setVibrate(longArrayOf(0))
            .setLights(0, 0, 0)
            .setPriority(Notification.PRIORITY_MAX)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Turns one tick into the custom layout: background colour and title from the state, then one
     * group of controls. If the event is null, the layout is returned unchanged.
     */
    private fun createWorkoutRemoteView(timeCounterEvent: TimeCounterEvent?): RemoteViews {
        val smallView = RemoteViews(packageName, R.layout.notification_workout_small)

        timeCounterEvent?.let { t ->
            val backgroundColorRes = FormatterHelper.findBackgroundColor(t.state)
            // Work and prepare get localized labels; any other state string is shown as it is.
            val mainText = when (t.state) {
                IntervalTimerLogic.STATE_WORK -> workString
                IntervalTimerLogic.STATE_PREPARE -> prepareString
                else -> t.state
            }

            // RemoteViews can only call named setters on a view, so the colour goes through
            // setBackgroundColor.
            smallView.setInt(
                R.id.main_container,
                "setBackgroundColor", resources.getColor(backgroundColorRes)
            )

            // Prepare, cooldown and finished show the label and time. Rep-based work shows set
            // progress and label, such as "[2/5]" for set 2 of 5; other states show progress,
            // label and time.
            val notifTitle = if (t.state == IntervalTimerLogic.STATE_PREPARE || t.state == IntervalTimerLogic.STATE_COOLDOWN || t.state == IntervalTimerLogic.STATE_FINISHED) {
                String.format("%s %s", mainText, t.minSecFormatForNotif)
            } else if (t.state == IntervalTimerLogic.STATE_WORK && t.isRepBased) {
                String.format("[%d/%d] %s", t.currentSet, t.totalSets, mainText)
            } else {
                String.format("[%d/%d] %s %s",
                    t.currentSet, t.totalSets, mainText, t.minSecFormatForNotif)
            }

            smallView.setTextViewText(
                R.id.notification_title,
                notifTitle
            )

            // Controls are only set once a timer exists. All four are hidden first, so exactly one
            // group below becomes visible.
            timerLogic?.let { logic ->
                smallView.setViewVisibility(R.id.buttonPause, View.GONE)
                smallView.setViewVisibility(R.id.buttonResume, View.GONE)
                smallView.setViewVisibility(R.id.buttonStop, View.GONE)
                smallView.setViewVisibility(R.id.buttonNextPhase, View.GONE)

                // Rep-based work has no countdown to pause, so only next-phase is offered, even
                // while the timer is paused waiting for the user.
                if (t.state == IntervalTimerLogic.STATE_WORK && t.isRepBased) {
                    // In working interval for rep based workout set. Show go to next phase button.
                    smallView.setViewVisibility(R.id.buttonNextPhase, View.VISIBLE)
                    val nextPhaseIntent = Intent(
                        this@WorkoutForegroundService,
                        WorkoutForegroundService::class.java
                    )
                    nextPhaseIntent.action = ACTION_NEXT_PHASE
                    val nextPendingIntent = PendingIntent.getService(
                        this@WorkoutForegroundService,
                        0,
                        nextPhaseIntent,
                        PendingIntent.FLAG_ONE_SHOT
                    )

                    smallView.setOnClickPendingIntent(R.id.buttonNextPhase, nextPendingIntent)

                } else if (!logic.isRunning()) {
                    // Paused -> show resume and stop buttons
                    smallView.setViewVisibility(R.id.buttonResume, View.VISIBLE)
                    smallView.setViewVisibility(R.id.buttonStop, View.VISIBLE)

                    val resumeIntent = Intent(
                        this@WorkoutForegroundService,
                        WorkoutForegroundService::class.java
                    )
                    resumeIntent.action = ACTION_RESUME_WORKOUT
                    val resumePendingIntent = PendingIntent.getService(
                        this@WorkoutForegroundService,
                        0,
                        resumeIntent,
                        PendingIntent.FLAG_ONE_SHOT
                    )

                    smallView.setOnClickPendingIntent(R.id.buttonResume, resumePendingIntent)

                    // The stop button sends ACTION_STOPPED_FROM_NOTIF, which opens MainActivity_
                    // before stopping, unlike ACTION_END_WORKOUT.
                    val endIntent = Intent(
                        this@WorkoutForegroundService,
                        WorkoutForegroundService::class.java
                    )
                    endIntent.action = ACTION_STOPPED_FROM_NOTIF
                    val endPendingIntent = PendingIntent.getService(
                        this@WorkoutForegroundService,
                        0,
                        endIntent,
                        PendingIntent.FLAG_ONE_SHOT
                    )
                    smallView.setOnClickPendingIntent(R.id.buttonStop, endPendingIntent)
                } else {
                    // Currently running -> show pause button
                    smallView.setViewVisibility(R.id.buttonPause, View.VISIBLE)
                    val pauseIntent = Intent(
                        this@WorkoutForegroundService,
                        WorkoutForegroundService::class.java
                    )
                    pauseIntent.action = ACTION_PAUSE_WORKOUT
                    val pausePendingIntent = PendingIntent.getService(
                        this@WorkoutForegroundService,
                        0,
                        pauseIntent,
                        PendingIntent.FLAG_ONE_SHOT
                    )
                    smallView.setOnClickPendingIntent(R.id.buttonPause, pausePendingIntent)
                }
            }
        }

        // A finished tick hides pause, resume and stop even when timerLogic is null or the branch
        // above showed one of them.
        if (timeCounterEvent != null && timeCounterEvent.state == IntervalTimerLogic.STATE_FINISHED) {
            smallView.setViewVisibility(R.id.buttonPause, View.GONE)
            smallView.setViewVisibility(R.id.buttonResume, View.GONE)
            smallView.setViewVisibility(R.id.buttonStop, View.GONE)
        }

        return smallView
    }

    private fun updateNotification(timeCounterEvent: TimeCounterEvent?) {
        if (!isNotificationShown) return

        val notification = createWorkoutNotification(timeCounterEvent)
        // Posts under the same id as startForeground, so the foreground notification is replaced
        // in place.
        notificationManager.notify(IntervalApplication.NOTIF_OBJECT_ID, notification)
    }

    /**
     * Restores a muted stream unless false is passed. The sticky TimerPausedEvent lets a screen
     * that subscribes later see the paused state, and the redraw switches the notification to
     * resume and stop.
     */
    private fun pauseWorkout(mustAdjustAudioVolume: Boolean = true) {
        if (mustAdjustAudioVolume) resetAudioVolume()
        timerLogic?.pause()
        updateNotification(timeCounterEvent)
        eventBus.postSticky(TimerPausedEvent(true))
    }

    /**
     * Mirrors pauseWorkout: the volume is raised again if it was muted, the timer resumes, the
     * notification shows pause, and a sticky unpaused event is posted.
     */
    private fun resumeWorkout(mustAdjustAudioVolume: Boolean = true) {
        if (mustAdjustAudioVolume) autoAdjustAudio()

        timerLogic?.resume()
        updateNotification(timeCounterEvent)
        eventBus.postSticky(TimerPausedEvent(false))
    }

    private fun nextPhase() {
        // Without this guard, taps made before the next tick would each call skipToNextPhase.
        if (!isNextPhaseClicked) {
            isNextPhaseClicked = true
            timerLogic?.skipToNextPhase()
            // The rep-based wait kept the raised volume, so resuming from it leaves the volume too.
            resumeWorkout(false)
        }
    }

    /**
     * Duration is wall time since startWorkout, pauses included. For example, stopping 200000 ms
     * after the start passes the 180000 ms threshold.
     */
    private fun stopWorkout() {
        endWorkoutTimeMilis = System.currentTimeMillis()

        if (endWorkoutTimeMilis - startWorkoutTimeMilis >= MIN_WORKOUT_TIME_BEFORE_ADS) {
            pref.setMustShowInterstititalAd(true)
            // Workouts are counted only until the user has answered the rate prompt. When the
            // prompt is due, the interstitial flag set just above is cleared and RateNotifService
            // is called.
            if (!pref.isAppRateResponded()) {
                // Workout lasted for more than 3mins. Must increase workouts counter for checking rate.
                pref.incrementWorkoutsDone()

                if (pref.isTimeToShowRate()) {
                    pref.setMustShowInterstititalAd(false)
                    RateNotifService.tryAskingForRate(this)
                }
            }
            // Logged only for long enough workouts that have a loaded setting, under a rep-based
            // or time-based event name with no parameters.
            currentSetting?.let { c ->
                val keyEvent = if (c.isRepBased) GeneralConstants.EVENT_REP_BASED_WORKOUT else GeneralConstants.EVENT_TIME_BASED_WORKOUT
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                mFirebaseAnalytics.logEvent(keyEvent, ParametersBuilder().bundle)
            }
        }

        isNextPhaseClicked = false
        resetAudioVolume()
        // Removing all sticky events before posting leaves WorkoutCompletedEvent as the only
        // sticky event for late subscribers.
        eventBus.removeAllStickyEvents()
        eventBus.postSticky(WorkoutCompletedEvent())

        isNotificationShown = false
        // The timer is stopped before the notification is removed and the service stops itself, so
        // no later tick can redraw it.
        timerLogic?.stop()
        currentSetting = null
        Log.d(TAG, "Stopping workout foreground service")
        stopForeground(true)

        stopSelf()
    }

    /**
     * Used by the notification stop button, a finished timer and a setting with no sets: it opens
     * MainActivity_ above cleared activities, then runs the same teardown as ACTION_END_WORKOUT.
     */
    private fun endWorkoutAndGoToMain() {
        val mainIntent = Intent(this, MainActivity_::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        startActivity(mainIntent)
        stopWorkout()
    }

    /**
     * Only a muted music stream is changed: with volume 0 and a maximum of 15 it becomes 7, and
     * any non-zero level is left as it is. The value read here is what resetAudioVolume later
     * checks.
     */
    fun autoAdjustAudio() {
        userSelectedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (userSelectedVolume == 0) {
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                maxMusicVolume / 2,
                0)
        }
    }

    /**
     * Undoes autoAdjustAudio only when the saved level was 0, setting the stream back to 0
     * whatever it was changed to during the workout.
     */
    fun resetAudioVolume() {
        if (userSelectedVolume == 0) {
            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                0,
                0)
        }
    }

    /**
     * Plays at full volume on both channels with priority 1, no loop and normal rate.
     */
    fun playSound(soundId: Int) {
        soundPool?.play(soundId, 1f, 1f, 1, 0, 1f)
    }
}
