/*
 * Checks what the app posts to the notification manager: the workout notification that takes the
 * workout screen's place while it is hidden, and what ending a workout leads to, either the
 * interstitial flag or the rating prompt. Each read renders the posted RemoteViews into a fresh
 * FrameLayout, and each press clicks a view in it, so the click goes through the notification's
 * pending intent and AppHost's delivery of service intents. `endAfter` moves the service's
 * recorded start time back, so the end counts as a workout of that length. Analytics and ads are
 * checked only through the lines Robolectric's log keeps under their tags.
 */
package com.bravara.simpleintervaltimer

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bravara.simpleintervaltimer.service.RateNotifService
import com.bravara.simpleintervaltimer.service.WorkoutForegroundService
import com.bravara.simpleintervaltimer.util.SharedPrefHelper
import com.bravara.simpleintervaltimer.view.BlankIntentWorkaround
import com.bravara.simpleintervaltimer.view.MainActivity_
import com.bravara.simpleintervaltimer.view.WorkoutActivity_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class NotificationTest : AppHost() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * One fixed id, shared by the workout notification and the rating prompt; the prompt is told
     * apart by its layout id.
     */
    private val posted: Notification? get() = notifications.getNotification(31511)
    private val pref get() = SharedPrefHelper(app)

    /** The notification's own view, as the system shows it. */
    private fun shown(): View = posted!!.contentView.apply(app, FrameLayout(app))
    private fun title() = shown().findViewById<TextView>(R.id.notification_title).text.toString()
    /**
     * Labels of the visible buttons, always in the map's order pause, resume, stop, next, so
     * expectations compare as ordered lists.
     */
    private fun buttons() = shown().let { v ->
        mapOf(R.id.buttonPause to "pause", R.id.buttonResume to "resume", R.id.buttonStop to "stop", R.id.buttonNextPhase to "next")
            .filterKeys { v.findViewById<View>(it).visibility == View.VISIBLE }.values.toList()
    }
    private fun press(button: Int) = shown().findViewById<View>(button).performClick()
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Ends the running workout as if it had started [minutes] ago. */
    private fun endAfter(minutes: Int) {
        idleUntil("the setting loaded") { workoutService?.currentSetting != null }
        // Shifting the start time back by [minutes] × 60 000 ms makes the end measure a workout
        // that long.
        workoutService!!.startWorkoutTimeMilis -= minutes * 60_000L
        app.startService(Intent(app, WorkoutForegroundService::class.java).setAction("END_WORKOUT"))
        // Over once the service has stopped itself and AppHost has destroyed it.
        idleUntil("the end") { workoutService == null }
    }

    @Test
    fun theWorkoutNotificationStandsInForTheHiddenScreen() {
        val screen = startWorkout { prepareTime = 0; workTime = 20; totalSets = 2 }
        idleUntil("work 19") { workout.timerText.text == "19" }
        // Hiding the screen makes the service post its foreground notification.
        screen.pause().stop()
        idleUntil("the notification") { posted != null }
        assertEquals("chnl1", posted!!.channelId)
        assertEquals(shadowOf(workoutService!!).lastForegroundNotification, posted)
        // The title holds the set out of the total, the phase label and the time left as m:ss;
        // 0:18 proves ticks reach the notification.
        idleUntil("a tick in the notification") { title() == "[1/2] ${app.getString(R.string.lets_go)} 0:18" }
        assertEquals(app.getColor(R.color.workPhase), (shown().findViewById<View>(R.id.main_container).background as ColorDrawable).color)
        assertEquals(listOf("pause"), buttons())

        press(R.id.buttonPause)
        idleUntil("paused") { !workoutService!!.timerLogic!!.isRunning() }
        // Paused offers resume and stop; running offers pause alone.
        assertEquals(listOf("resume", "stop"), buttons())
        press(R.id.buttonResume)
        idleUntil("running") { workoutService!!.timerLogic!!.isRunning() }
        assertEquals(listOf("pause"), buttons())

        // The content intent starts two activities; Robolectric returns the last started first.
        posted!!.contentIntent.send()
        idleUntil("the screens") { shadowOf(app).peekNextStartedActivity() != null }
        // The last started comes first: the workout screen over the main screen.
        assertEquals(WorkoutActivity_::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(MainActivity_::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Bringing the screen back removes the notification.
        screen.start().resume()
        idleUntil("the notification removed") { posted == null }
        // Hidden: a pause posts nothing.
        workout.buttonPause.performClick()
        idleFor(100)
        assertNull(posted)

        screen.pause().stop()
        idleUntil("the notification") { posted != null }
        press(R.id.buttonStop)
        idleUntil("the end") { workoutService == null }
        // Stop from the notification ends the service and starts the main screen.
        assertEquals(MainActivity_::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun repBasedWorkInTheNotificationOffersNextPhase() {
        val screen = startWorkout(repBased = true) { prepareTime = 1; workTime = 1; totalSets = 1; cooldownTime = 5 }
        screen.pause().stop()
        idleUntil("rep-based work") { posted != null && buttons() == listOf("next") }
        // Rep-based work shows no time in the title and offers only next.
        assertEquals("[1/1] ${app.getString(R.string.lets_go)}", title())
        press(R.id.buttonNextPhase)
        // After next, the 5 s cooldown shows as "cooldown 0:05" with a pause button.
        idleUntil("cooldown") { title() == "cooldown 0:05" }
        assertEquals(listOf("pause"), buttons())
        endAfter(3)
        assertTrue(logged("FirebaseAnalytics").single().contains("reps_workout"))
    }

    @Test
    fun aWorkoutOfThreeMinutesOrMoreLeadsToTheInterstitial() {
        startWorkout { }
        endAfter(2)
        // A two-minute workout sets no interstitial flag, adds nothing to the count and logs no
        // analytics event.
        assertFalse(pref.isMustShowInterstititalAd())
        assertEquals(0, pref.getHowManyWorkoutsDoneAfterRateAsked())
        assertTrue(logged("FirebaseAnalytics").isEmpty())

        startWorkout { }
        endAfter(3)
        // Three minutes is enough: the flag is set, the count becomes 1 and one analytics event
        // names the time workout.
        assertTrue(pref.isMustShowInterstititalAd())
        assertEquals(1, pref.getHowManyWorkoutsDoneAfterRateAsked())
        assertTrue(logged("FirebaseAnalytics").single().contains("time_workout"))

        // Left within 500 ms, the main screen keeps the flag for its next resume.
        open<MainActivity_>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).pause()
        // 700 ms after a main screen was opened and paused at once, the flag is still set and no
        // ad was logged.
        idleFor(700)
        assertTrue(pref.isMustShowInterstititalAd())
        assertTrue(logged("InterstitialAd").isEmpty())

        launchMain()
        // A launch that resumes the main screen shows the interstitial and clears the flag.
        idleUntil("the interstitial") { !pref.isMustShowInterstititalAd() }
        assertTrue(logged("InterstitialAd").single().startsWith("Interstitial shown"))
    }

    @Test
    fun theFifthCountedWorkoutAsksForARating() {
        // Four counted now, so this workout's end makes five and brings the rating prompt instead
        // of the interstitial flag.
        repeat(4) { pref.incrementWorkoutsDone() }
        startWorkout { }
        endAfter(3)
        idleUntil("the rate notification") { posted?.contentView?.layoutId == R.layout.layout_rate_notification }
        assertFalse(pref.isMustShowInterstititalAd())
        // A tap on its body dismisses it and restarts the count.
        posted!!.contentIntent.send()
        idleUntil("dismissed") { posted == null }
        assertEquals(0, pref.getHowManyWorkoutsDoneAfterRateAsked())

        // The prompt is posted here even though the count was just reset to 0.
        RateNotifService.tryAskingForRate(app)
        idleUntil("the prompt") { posted != null }
        press(R.id.buttonHateIt)
        idleUntil("dismissed") { posted == null }
        // "Hate it" marks the rating answered and dismisses the prompt.
        assertTrue(pref.isAppRateResponded())

        pref.setAppRateResponded(false)
        repeat(3) { pref.incrementWorkoutsDone() }
        RateNotifService.tryAskingForRate(app)
        idleUntil("the prompt") { posted != null }
        press(R.id.buttonLikeIt)
        idleUntil("the like") { shadowOf(app).peekNextStartedActivity() != null }
        // "Like it" starts BlankIntentWorkaround; opening it marks the rating answered, resets the
        // count, removes the prompt, starts a view intent for the store and finishes itself.
        val blank = open<BlankIntentWorkaround>(shadowOf(app).nextStartedActivity).get()
        assertTrue(pref.isAppRateResponded())
        assertEquals(0, pref.getHowManyWorkoutsDoneAfterRateAsked())
        assertNull(posted)
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Constants.MARKET_URL, store.dataString)
        assertTrue(store.dataString!!.endsWith("=" + app.packageName))
        assertTrue(blank.isFinishing)
    }

    @Test
    fun theRatingIsDueAtTheFifthCountedWorkoutUnlessAnswered() {
        repeat(4) { pref.incrementWorkoutsDone() }
        assertFalse(pref.isTimeToShowRate())
        pref.incrementWorkoutsDone()
        // Due from the fifth counted workout, and never once answered.
        assertTrue(pref.isTimeToShowRate())
        pref.setAppRateResponded(true)
        assertFalse(pref.isTimeToShowRate())

        // Once answered, workouts are no longer counted and the interstitial comes instead.
        pref.resetWorkoutsDoneCounter()
        startWorkout { }
        endAfter(3)
        assertEquals(0, pref.getHowManyWorkoutsDoneAfterRateAsked())
        // After a reset with the rating answered, the end of a three-minute workout leaves the
        // count at 0 and sets the interstitial flag.
        assertTrue(pref.isMustShowInterstititalAd())
    }
}
