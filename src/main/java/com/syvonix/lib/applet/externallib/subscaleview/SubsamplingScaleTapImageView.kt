/*
 * Adds tap detection to a SubsamplingScaleImageView. A press records its point, any move beyond
 * the system touch slop cancels the pending tap, and a release less than 200 ms after the press
 * calls the listener. Every event, tap or not, then goes on to the base view so its own gestures
 * keep working.
 */
package com.syvonix.lib.applet.externallib.subscaleview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class SubsamplingScaleTapImageView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null
) : SubsamplingScaleImageView(context, attr) {

    private var tapListener: OnTapListener? = null
    /**
     * Read from ViewConfiguration on the first touch, in pixels for this display.
     */
    private val scaledTouchSlop by lazy { ViewConfiguration.get(context).scaledTouchSlop.toFloat() }

    private var downX = 0f
    private var downY = 0f
    private var tapPending = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (tapListener == null) {
            return super.onTouchEvent(event)
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                tapPending = true
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (Math.abs(event.x - downX) > scaledTouchSlop
                    || Math.abs(event.y - downY) > scaledTouchSlop
                ) {
                    tapPending = false
                }
            }
            MotionEvent.ACTION_UP -> {
                // A press held for 150 ms without moving fires the tap, while one held for 200 ms
                // or longer does not.
                if (event.eventTime - event.downTime < 200 && tapPending) {
                    tapListener?.onTap()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    fun setOnTapListener(listener: OnTapListener) {
        this.tapListener = listener
    }

    interface OnTapListener {
        fun onTap()
    }

}
