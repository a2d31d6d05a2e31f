package com.cylerex.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.widget.NumberPicker

/**
 * A wheel picker over a list of items; the listener hears of the item the wheel stops on.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NumberPicker(context, attrs) {

    fun interface OnItemSelectedListener<T> {
        fun onItemSelected(view: WheelView, data: T, position: Int)
    }

    private var data: List<Any?> = emptyList()
    private var listener: OnItemSelectedListener<Any?>? = null
    private var vibratorEnable = false

    var selectedItemPosition: Int
        get() = value
        set(position) {
            value = position
            notifySelected()
        }

    init {
        setOnValueChangedListener { _, _, _ ->
            if (vibratorEnable) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
        setOnScrollListener { _, state ->
            if (state == OnScrollListener.SCROLL_STATE_IDLE) notifySelected()
        }
    }

    fun <T> setData(list: List<T>) {
        data = list
        // The old labels must go before the range changes, or NumberPicker rejects the range.
        displayedValues = null
        minValue = 0
        maxValue = maxOf(list.size - 1, 0)
        displayedValues = list.map { it.toString() }.toTypedArray()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> setOnItemSelectedListener(listener: OnItemSelectedListener<T>) {
        this.listener = listener as OnItemSelectedListener<Any?>
    }

    fun setVibratorEnable(enable: Boolean) {
        vibratorEnable = enable
    }

    private fun notifySelected() {
        if (value in data.indices) listener?.onItemSelected(this, data[value], value)
    }
}
