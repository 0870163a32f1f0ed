/*
 * Marks the app-rate response in SharedPrefHelper, resets the workouts-done counter, cancels all
 * of this app's notifications, then opens Constants.MARKET_URL through an ACTION_VIEW intent and
 * closes.
 */
package com.bravara.simpleintervaltimer.view

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bravara.simpleintervaltimer.Constants
import com.bravara.simpleintervaltimer.R
import com.bravara.simpleintervaltimer.util.SharedPrefHelper

class BlankIntentWorkaround: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blank_intent_workaround)

        SharedPrefHelper(this).apply {
            this.setAppRateResponded(true)
            this.resetWorkoutsDoneCounter()
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        val playStoreLinkIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(Constants.MARKET_URL)
        )
        startActivity(playStoreLinkIntent)
        // Finishing right after startActivity removes this screen from the back stack, so pressing
        // back skips it.
        finish()
    }
}
