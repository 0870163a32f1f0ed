// Stand-in for the Google Mobile Ads SDK, which no registry this project reaches serves.
// An ad service is not rebuilt here: there is no network and no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

object MobileAds {
    fun initialize(context: Context) {
        Log.i("MobileAds", "Mobile Ads stand-in initialized for ${context.packageName}")
    }
}
