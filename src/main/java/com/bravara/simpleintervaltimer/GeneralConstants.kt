/*
 * String keys that tell rep-based and time-based workout events apart.
 */
package com.bravara.simpleintervaltimer

class GeneralConstants {
    companion object {
        const val EVENT_REP_BASED_WORKOUT = "reps_workout"
        const val EVENT_TIME_BASED_WORKOUT = "time_workout"
    }
}
