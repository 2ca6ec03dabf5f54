/*
 * FrameLayout that hides the soft keyboard when a touch moves more than 10 px vertically from
 * where it went down. Events are still passed to FrameLayout's own handling.
 */
package com.syvonix.lib.applet.keyboard.accessory

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import com.syvonix.lib.applet.utils.KeyboardUtils

import kotlin.math.abs

class SwipeDismissFrameLayout : FrameLayout {

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
            super(context, attrs, defStyleAttr)

    /**
     * Null until the first ACTION_DOWN; each new down overwrites it.
     */
    private var startY: Float? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> startY = event.y
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                startY?.let {
                    // Example: down at y=100 and move to 111 gives 11 > 10, so the keyboard is
                    // hidden; this repeats on each later event past the threshold.
                    if (abs(event.y - it) > 10) {
                        KeyboardUtils.hideKeyboard(context)
                    }
                }
            }
            else -> {
            }
        }
        return super.onTouchEvent(event)
    }
}
