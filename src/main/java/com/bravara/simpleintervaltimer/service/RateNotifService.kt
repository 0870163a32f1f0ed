/*
 * Shows a rate-the-app notification and handles its buttons, with intent actions sent to this
 * started service driving all of it. tryAskingForRate starts the service to post the notification.
 * Tapping the notification sends ACTION_DISMISS back here, the hate-it button sends
 * ACTION_HATE_IT, and the like-it button opens BlankIntentWorkaround. Both dismiss paths reset the
 * workouts-done counter and cancel the app's notifications, and hate-it also records that the rate
 * request was answered. onCreate must run before any action, because it sets sharedPref and
 * notificationManager.
 */
package com.bravara.simpleintervaltimer.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import com.bravara.simpleintervaltimer.IntervalApplication
import com.bravara.simpleintervaltimer.R
import com.bravara.simpleintervaltimer.util.SharedPrefHelper
import com.bravara.simpleintervaltimer.view.BlankIntentWorkaround

class RateNotifService : Service() {
    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    companion object {
        /**
         * onStartCommand acts only on these three action strings.
         */
        val ACTION_TRY_TO_SHOW_RATE = "ACTION_TRY_TO_SHOW_RATE"
        val ACTION_DISMISS = "ACTION_DISMISS"
        val ACTION_HATE_IT = "ACTION_HATE_IT"

        /** Minta service untuk menampilkan notifikasi rating. */
        fun tryAskingForRate(context: Context) {
            val intent = Intent(context, RateNotifService::class.java)
            intent.action = ACTION_TRY_TO_SHOW_RATE
            context.startService(intent)
        }

        fun getDismisNotificationIntent(context: Context): Intent {
            val intent = Intent(context, RateNotifService::class.java)
            intent.action = ACTION_DISMISS
            return intent
        }

        fun getDontWantRateIntent(context: Context): Intent {
            val intent = Intent(context, RateNotifService::class.java)
            intent.action = ACTION_HATE_IT
            return intent
        }
    }

    lateinit var sharedPref: SharedPrefHelper

    override fun onCreate() {
        super.onCreate()
        sharedPref = SharedPrefHelper(this)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * A null intent or an unknown action does nothing. Each action is done at once, so the service
     * then stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.action?.let {
            when (it) {
                ACTION_DISMISS -> dismissRateNotification()
                ACTION_TRY_TO_SHOW_RATE -> tryToShowRatingDialog()
                ACTION_HATE_IT -> dismissAndDontAskAgain()
            }
        }
        // stopSelf(startId) stops the service only if no later start request has come in, so an
        // action that arrives meanwhile is still handled.
        stopSelf(startId)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun dismissAndDontAskAgain() {
        sharedPref.setAppRateResponded(true)
        dismissRateNotification()
    }

    private fun tryToShowRatingDialog() {
        showRateNotification()
    }

    private fun dismissRateNotification() {
        sharedPref.resetWorkoutsDoneCounter()
        // cancelAll removes every notification this app has posted, not just the rating one.
        notificationManager.cancelAll()
    }

    lateinit var notificationManager: NotificationManager

    private fun showRateNotification() {
        val notificationBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(
                this, IntervalApplication.NOTIF_CHANNEL_1_ID
            ) else {
                Notification.Builder(this)
            }

        // piDismis and piHateIt share request code 0 but carry different actions, so they stay
        // distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        val piDismis = PendingIntent.getService(
            this,
            0,
            getDismisNotificationIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val piView = PendingIntent.getActivity(
            this,
            0,
            Intent(this, BlankIntentWorkaround::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val piHateIt = PendingIntent.getService(
            this,
            0,
            getDontWantRateIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val remote = RemoteViews(
            packageName,
            R.layout.layout_rate_notification
        ).apply {
            setOnClickPendingIntent(R.id.buttonHateIt, piHateIt)
            setOnClickPendingIntent(R.id.buttonLikeIt, piView)
        }

        // Sound, vibration and lights are switched off. setOnlyAlertOnce stops reposts under the
        // same id from alerting again, and autoCancel removes the notification when its body is
        // tapped.
        val notification = notificationBuilder.setSmallIcon(R.drawable.ic_resume)
            .setContent(remote)
            .setSound(null)
            .setVibrate(longArrayOf(0))
            .setLights(0, 0, 0)
            .setPriority(Notification.PRIORITY_MAX)
            .setOnlyAlertOnce(true)
            .setContentIntent(piDismis)
            .setAutoCancel(true)
            .build()

        // Posting with the fixed NOTIF_OBJECT_ID replaces any earlier notification that has that
        // id, so they do not stack.
        notificationManager.notify(IntervalApplication.NOTIF_OBJECT_ID, notification)
    }
}
