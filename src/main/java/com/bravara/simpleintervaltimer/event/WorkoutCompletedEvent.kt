/*
 * Marker event with no fields, posted as a bare signal.
 */
package com.bravara.simpleintervaltimer.event

class WorkoutCompletedEvent()
