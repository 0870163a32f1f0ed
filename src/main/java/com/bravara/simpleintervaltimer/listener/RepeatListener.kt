/*
 * Turns pressing and holding a view into repeated onHold callbacks. ACTION_DOWN posts the runnable
 * after initialInterval ms, and each run re-posts itself after normalInterval ms, so with 400 and
 * 100 a 650 ms hold fires onHold at 400, 500 and 600 ms. ACTION_UP or ACTION_CANCEL cancels the
 * chain, clears the pressed state and calls onRelease once.
 */
package com.bravara.simpleintervaltimer.listener

import android.os.Handler
import android.view.MotionEvent
import android.view.View

class RepeatListener(private val initialInterval: Int, private val normalInterval: Int, listener: OnButtonHoldListener?):
    View.OnTouchListener {

    /**
     * Runs callbacks on the looper of the thread that constructs the listener.
     */
    private val handler = Handler()
    // Re-posts itself so onHold keeps firing while the button is held
    private val handlerRunnable: Runnable = object : Runnable {
        override fun run() {
            handler.postDelayed(this, normalInterval.toLong())
            listener!!.onHold()
        }
    }
    private val listener: OnButtonHoldListener
    private var downView: View? = null


    init {
        if (listener == null) throw IllegalArgumentException("null runnable")
        if (initialInterval < 0 || normalInterval < 0) throw IllegalArgumentException("negative interval")
        this.listener = listener
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                // Clears any pending run so a repeated DOWN never leaves two chains posted.
                handler.removeCallbacks(handlerRunnable)
                handler.postDelayed(handlerRunnable, initialInterval.toLong())
                downView = view
                downView!!.isPressed = true
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(handlerRunnable)
                downView!!.isPressed = false
                downView = null
                listener.onRelease()
                return true
            }
        }
        return false
    }

    interface OnButtonHoldListener {
        fun onHold()
        fun onRelease()
    }

}
