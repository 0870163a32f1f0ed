/*
 * On process start, this registers the notification channel, initializes the Mobile Ads SDK and
 * then has AdManager preload an interstitial ad, in that order.
 */
package com.bravara.simpleintervaltimer

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.google.android.gms.ads.MobileAds
import com.bravara.simpleintervaltimer.util.AdManager

class IntervalApplication: Application() {

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()
        MobileAds.initialize(this)
        AdManager.getManager(applicationContext).loadInterstitialAd()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val oNotifChannel1 = NotificationChannel(NOTIF_CHANNEL_1_ID, "Workout Timer", NotificationManager.IMPORTANCE_HIGH)
            // The channel keeps high importance but turns off lights, vibration and sound, and
            // shows full content on the lock screen.
            oNotifChannel1.enableLights(false)
            oNotifChannel1.enableVibration(false)
            oNotifChannel1.setSound(null, null)
            oNotifChannel1.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            oNotifChannel1.description =getString(R.string.notif_channel_description)
            getSystemService(NotificationManager::class.java).createNotificationChannel(oNotifChannel1)
        }
    }

    companion object {
        const val NOTIF_CHANNEL_1_ID = "chnl1"
        const val NOTIF_OBJECT_ID = 31511
    }


}
