/*
 * Immutable snapshot of timer progress: state, set counts, display strings, raw seconds and a
 * rep-based flag that defaults to false.
 */
package com.bravara.simpleintervaltimer.event

data class TimeCounterEvent (val state : String, val currentSet:Int, val totalSets:Int,
                             val formattedTime:String, val minSecFormatForNotif: String,
                             val rawSeconds: Int, val isRepBased: Boolean = false)
