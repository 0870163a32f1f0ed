/*
 * Manages one interstitial ad. The ad is created with a fixed unit id, loaded when asked, shown
 * only once it has finished loading, and loaded again each time the user closes it. A companion
 * object keeps one shared manager.
 */
package com.bravara.simpleintervaltimer.util

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.bravara.simpleintervaltimer.Constants

class AdManager(private val context: Context) {

    private var interstitialAd: InterstitialAd =
            InterstitialAd(context).apply {
                this.adUnitId = Constants.LIVE_INTERSTITIAL_AD_ID
                this.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                    }

                    override fun onAdClosed() {
                        //Load the ads again
                        loadInterstitialAd()
                    }
                }
            }

    fun loadInterstitialAd() {
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    fun showInterstitialAd() {
        // If no ad has loaded yet, showing is skipped without any notice, so loadInterstitialAd
        // must run first.
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: AdManager? = null

        /**
         * Once an instance exists, later calls return it and ignore the context they pass.
         */
        fun getManager(context: Context) =
                INSTANCE ?: synchronized(this) {
                    AdManager(context).also { INSTANCE = it }
                }
    }
}
