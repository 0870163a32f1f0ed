/*
 * Stores the app's persistent flags and counters in one private SharedPreferences file. It keeps a
 * count of workouts done since the rating prompt, whether the user answered that prompt, and
 * whether an interstitial ad is due. isTimeToShowRate combines the first two to decide when to ask
 * for a rating.
 */
package com.bravara.simpleintervaltimer.util

import android.content.Context
import android.content.SharedPreferences

class SharedPrefHelper(context: Context) {

    companion object {
        const val PREF_NAME = "kemdimintervaltimer"
        const val WORKOUTS_DONE_COUNT = "WORKOUTS_DONE_COUNT"
        const val APP_RATE_RESPONDED = "APP_RATE_RESPONDED"
        const val RATING_SHOW_THRESHOLD = 5
        const val MUST_SHOW_INTERSTITIAL_AD = "MUST_SHOW_INTERSTITIAL_AD"
        const val TIZEN_DEVICE_RECTANGLE = "rectangle"
        const val TIZEN_DEVICE_ROUND = "round"
    }

    private val sharedPref: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getHowManyWorkoutsDoneAfterRateAsked() : Int {
        return sharedPref.getInt(WORKOUTS_DONE_COUNT, 0)
    }

    fun incrementWorkoutsDone() {
        // apply saves the change in the background, and reads in this process see the new value at
        // once.
        sharedPref.edit().putInt(WORKOUTS_DONE_COUNT, getHowManyWorkoutsDoneAfterRateAsked() + 1).apply()
    }

    fun resetWorkoutsDoneCounter() {
        sharedPref.edit().putInt(WORKOUTS_DONE_COUNT, 0).apply()
    }

    fun isAppRateResponded() : Boolean {
        return sharedPref.getBoolean(APP_RATE_RESPONDED, false)
    }

    fun setAppRateResponded(isResponded: Boolean) {
        sharedPref.edit().putBoolean(APP_RATE_RESPONDED, isResponded).apply()
    }

    fun isMustShowInterstititalAd() : Boolean {
        return sharedPref.getBoolean(MUST_SHOW_INTERSTITIAL_AD, false)
    }

    fun setMustShowInterstititalAd(newValue: Boolean) {
        sharedPref.edit().putBoolean(MUST_SHOW_INTERSTITIAL_AD, newValue).apply()
    }

    fun isTimeToShowRate() : Boolean {
        // With the threshold at 5, the prompt is due from the fifth counted workout until the user
        // responds: a count of 4 gives false and 5 gives true.
        return !isAppRateResponded() && getHowManyWorkoutsDoneAfterRateAsked() >= RATING_SHOW_THRESHOLD
    }
}
