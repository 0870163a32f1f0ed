/*
 * Single-method callback that receives a new interval as an integer.
 */
package com.bravara.simpleintervaltimer.listener

interface IntervalChangeListener {
    fun onChanged(newInterval: Int)
}
