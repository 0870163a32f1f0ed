/*
 * Presents an editable interval either as the minutes and seconds of a total in seconds, or as a
 * plain count, chosen once by the showMinute attribute. After AndroidAnnotations binds the views,
 * initElements fetches the text fields and wires the buttons and watchers. Buttons, key edits and
 * setInterval all route into updateSetsCount or updateTimeInterval, which clamp the shared
 * interval field, optionally notify the IntervalChangeListener and rewrite the fields. A Bundle
 * carries interval across recreation.
 */
package com.bravara.simpleintervaltimer.view

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bravara.simpleintervaltimer.R
import com.bravara.simpleintervaltimer.listener.IntervalChangeListener
import com.bravara.simpleintervaltimer.listener.RepeatListener
import com.bravara.simpleintervaltimer.util.FormatterHelper
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.view_interval_adjustment)
open class IntervalAdjustmentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val TAG = "IntervalAdjustmentView"

    // Keys for the saved instance state
    private val BUNDLE_SUPER_STATE = "superState"
    /**
     * These are the keys under which onSaveInstanceState nests the superclass state and the
     * interval in one Bundle, and onRestoreInstanceState reads the same keys back.
     */
    private val BUNDLE_INTERVAL = "interval"

    /**
     * Set from the showMinute attribute in init. True selects the minutes:seconds mode and false
     * the single count field, and every update path branches on it.
     */
    private var isShowMinute = true

    /**
     * These three are assigned in initElements rather than injected, so touching them before that
     * runs throws UninitializedPropertyAccessException.
     */
    lateinit var minutesEditText: EditText
    lateinit var secondsEditText: EditText
    lateinit var separatorTextView: TextView
    @ViewById lateinit var minButton: ImageButton
    @ViewById lateinit var plusButton: ImageButton
    @ViewById lateinit var intervalContainer: ViewGroup

    /**
     * Holds seconds in 0..3600 in minute mode, or a count in 0..999 otherwise; the update methods
     * keep it within these ranges.
     */
    private var interval: Int = 0

    private var listener: IntervalChangeListener? = null

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(BUNDLE_SUPER_STATE, super.onSaveInstanceState())
        bundle.putInt(BUNDLE_INTERVAL, interval)
        return bundle
    }

    /**
     * A non-Bundle state goes to the superclass unchanged. After restoring, setInterval with false
     * redraws the fields from interval without notifying the listener.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        var superState: Parcelable? = state
        if (state is Bundle) {
            superState = state.getParcelable(BUNDLE_SUPER_STATE)
            interval = state.getInt(BUNDLE_INTERVAL)
        }
        super.onRestoreInstanceState(superState)
        setInterval(interval, false)
    }

    init {
        // Index 0 matches the single attribute requested, and a missing attribute leaves minute
        // mode on.
        context.obtainStyledAttributes(attrs, intArrayOf(R.attr.showMinute)).apply {
            isShowMinute = getBoolean(0, true)
            recycle()
        }
    }

    @AfterViews
    fun initElements() {
        // The text fields are found by position inside intervalContainer, so reordering its
        // children breaks these casts.
        minutesEditText= intervalContainer.getChildAt(0) as EditText
        secondsEditText = intervalContainer.getChildAt(2) as EditText
        separatorTextView = findViewById(R.id.text_interval_separator)

        initEditTexts()

        // Hold ticks change interval and the display without notifying the listener. The listener
        // fires only on release, which also applies one more step of the same sign.
        minButton.setOnTouchListener(RepeatListener(250, 75,
            object : RepeatListener.OnButtonHoldListener{
                override fun onHold() {
                    modifyInterval(-1, false)
                }
                override fun onRelease() {
                    modifyInterval(-1, true)
                }

            })
        )

        plusButton.setOnTouchListener(RepeatListener(250, 75,
            object : RepeatListener.OnButtonHoldListener{
                override fun onHold() {
                    modifyInterval(1, false)
                }
                override fun onRelease() {
                    modifyInterval(1, true)
                }

            })
        )
    }

    private fun initEditTexts() {
        if (!isShowMinute) {
            minutesEditText.visibility = View.GONE
            separatorTextView.visibility = View.GONE

            secondsEditText.addTextChangedListener(setCountTextWatcher)
            // The watcher is attached first, so this setText runs updateSetsCount(0, true),
            // resetting interval and notifying any listener with 0.
            secondsEditText.setText("0")
        } else {
            secondsEditText.addTextChangedListener(secondsTextWatcher)
            minutesEditText.addTextChangedListener(minutesTextWatcher)
        }
    }

    private fun modifyInterval(changes: Int, finalizeChange: Boolean) {
        val newInterval = interval + changes

        if (!isShowMinute) {
            updateSetsCount(newInterval, finalizeChange)
        } else {
            updateTimeInterval(newInterval, finalizeChange)
        }
    }

    /**
     * Clamps into 0..999, so 1005 becomes 999 and -1 becomes 0. The listener gets the clamped
     * value, and the field is rewritten even when the change is not finalized.
     */
    private fun updateSetsCount(newInterval: Int, finalizeChange: Boolean) {
        interval = newInterval

        if (interval < 0) {
            interval = 0
        }
        if (interval > 999) {
            interval = 999
        }

        if (finalizeChange) {
            listener?.onChanged(interval)
        }

        updateEditText(secondsEditText, interval.toString())
    }

    /**
     * Clamps to 0..3600 seconds, then shows the two parts from splitTimeComponentsNoHour padded by
     * %02d, so 7 is shown as 07.
     */
    private fun updateTimeInterval(newInterval: Int, finalizeChange: Boolean) {
        interval = newInterval

        if (interval < 0) {
            interval = 0
        }
        // 3600 = 60 seconds * 60 minutes
        if (interval > 3600) {
            interval = 3600
        }

        if (finalizeChange) {
            listener?.onChanged(interval)
        }
        val timeList = FormatterHelper.splitTimeComponentsNoHour(interval)
        val minutes = timeList[0]
        val seconds = timeList[1]

        val minutesString = String.format("%02d", minutes)
        val secondsString = String.format("%02d", seconds)
        updateEditText(minutesEditText, minutesString)
        updateEditText(secondsEditText, secondsString)
    }

    /**
     * The watchers are detached before setText and reattached after it. Without this, setText
     * would fire onTextChanged, which calls an update method that sets the text again, endlessly.
     * A null editText is ignored.
     */
    private fun updateEditText(editText: EditText?, text: String) {
        if (editText == null) {
            return
        }
        // Prevent infinite loop
        if (!isShowMinute) {
            secondsEditText.removeTextChangedListener(setCountTextWatcher)
        } else {
            minutesEditText.removeTextChangedListener(minutesTextWatcher)
            secondsEditText.removeTextChangedListener(secondsTextWatcher)
        }
        editText.setText(text)

        // Bring cursor to the end
        editText.setSelection(editText.text.length)
        if (!isShowMinute) {
            secondsEditText.addTextChangedListener(setCountTextWatcher)
        } else {
            minutesEditText.addTextChangedListener(minutesTextWatcher)
            secondsEditText.addTextChangedListener(secondsTextWatcher)
        }
    }

    private fun parseCharSeq(s: CharSequence): Int {
        return if (s.isEmpty()) 0 else s.toString().toInt()
    }

    fun setInterval(newInterval: Int, callTheListener: Boolean) {
        if (!isShowMinute) {
            updateSetsCount(newInterval, callTheListener)
        } else {
            updateTimeInterval(newInterval, callTheListener)
        }
    }

    fun getIntervalValue(): Int {
        return interval
    }

    fun setListener(listener: IntervalChangeListener?) {
        this.listener = listener
    }

    /**
     * Typed seconds over 59 become 59 and are joined with the minutes part of the current
     * interval. Each keystroke notifies the listener and rewrites both fields.
     */
    private val secondsTextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {

        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            var seconds = parseCharSeq(charSequence)

            if (seconds > 59) {
                seconds = 59
            }

            val newInterval = FormatterHelper.splitTimeComponentsNoHour(interval)[0] * 60 + seconds
            updateTimeInterval(newInterval, true)
        }
    }

    /**
     * Typed minutes over 59 become 59, so typing 75 gives 59 * 60 = 3540 plus the current seconds
     * part, and typing alone keeps the minutes below 60.
     */
    private val minutesTextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {

        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            var minutes = parseCharSeq(charSequence)

            if (minutes > 59) {
                minutes = 59
            }
            val newInterval = minutes * 60 + FormatterHelper.splitTimeComponentsNoHour(interval)[1]
            updateTimeInterval(newInterval, true)
        }
    }

    /**
     * There is no cap here: updateSetsCount clamps the parsed count to 0..999 and notifies the
     * listener on every keystroke.
     */
    private val setCountTextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {

        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            val setCount = parseCharSeq(charSequence)
            updateSetsCount(setCount, true)
        }

    }

}
