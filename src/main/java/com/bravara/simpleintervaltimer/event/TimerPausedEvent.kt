/*
 * Carries the timer's paused flag, which is false when omitted.
 */
package com.bravara.simpleintervaltimer.event

data class TimerPausedEvent(val isPaused: Boolean = false)
