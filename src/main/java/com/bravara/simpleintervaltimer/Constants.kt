/*
 * Holds interstitial ad unit IDs and a Play Store listing URL built from the application ID.
 */
package com.bravara.simpleintervaltimer

class Constants {
    companion object {
        val TEST_INTERSTITIAL_AD_ID = "ca-app-pub-3940256099942544/1033173712"
        val LIVE_INTERSTITIAL_AD_ID = "ca-app-pub-0000000000000000/0000000000"
        val MARKET_URL = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID
    }
}
