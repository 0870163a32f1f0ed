// Stand-in for the Google Mobile Ads SDK's interstitial ad: a load completes at once, and show()
// writes a log line that the interstitial was shown, then closes it.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
        adListener?.onAdLoaded()
    }

    fun show() {
        Log.i(TAG, "Interstitial shown: $adUnitId in ${context.packageName}")
        isLoaded = false
        adListener?.onAdClosed()
    }

    companion object {
        const val TAG = "InterstitialAd"
    }
}
