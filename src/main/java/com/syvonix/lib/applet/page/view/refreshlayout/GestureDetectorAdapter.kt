package com.syvonix.lib.applet.page.view.refreshlayout

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Passes a detector's callbacks to a listener that takes the first event as non-null; a scroll or
 * fling whose first event the detector lost is not passed on.
 */
internal class GestureDetectorAdapter(private val listener: FinRefreshLayout.RefreshGestureListener) :
    GestureDetector.OnGestureListener {

    override fun onDown(e: MotionEvent): Boolean = listener.onDown(e)

    override fun onShowPress(e: MotionEvent) = listener.onShowPress(e)

    override fun onSingleTapUp(e: MotionEvent): Boolean = listener.onSingleTapUp(e)

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean =
        e1 != null && listener.onScroll(e1, e2, distanceX, distanceY)

    override fun onLongPress(e: MotionEvent) = listener.onLongPress(e)

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
        e1 != null && listener.onFling(e1, e2, velocityX, velocityY)
}
