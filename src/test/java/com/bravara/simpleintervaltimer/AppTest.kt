/*
 * Checks a first launch: the main screen shows the quick setting the app creates when none is
 * saved, in each adjuster's minutes and seconds fields, its computed total and an enabled start
 * button, and the app has registered the "chnl1" notification channel with its own description
 * string.
 */
package com.bravara.simpleintervaltimer

import android.app.NotificationManager
import android.widget.TextView
import com.bravara.simpleintervaltimer.view.IntervalAdjustmentView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTest : AppHost() {

    @Test
    fun launchShowsTheQuickSettingCreatedOnFirstRun() {
        val main = launchMain().get()
        // Joins an adjuster's two fields as "mm:ss"; the sets adjuster uses only its seconds
        // field, so it is read alone.
        fun shown(id: Int) = main.findViewById<IntervalAdjustmentView>(id).let { "${it.minutesEditText.text}:${it.secondsEditText.text}" }
        assertEquals("01:30", shown(R.id.workIntervalAdjustment))
        assertEquals("00:30", shown(R.id.restIntervalAdjustment))
        assertEquals("10", main.findViewById<IntervalAdjustmentView>(R.id.setsCountAdjustment).secondsEditText.text.toString())
        assertEquals("00:00", shown(R.id.cooldownIntervalAdjustment))
        // The expected total equals 10 × 90 s work plus 9 × 30 s rest, 1170 s: no rest after the
        // last set.
        assertEquals("19:30", main.findViewById<TextView>(R.id.totalWorkoutTimeText).text.toString())
        assertTrue(main.findViewById<TextView>(R.id.start_exercise_button).isEnabled)

        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("chnl1")
        assertEquals(app.getString(R.string.notif_channel_description), channel.description)
    }
}
