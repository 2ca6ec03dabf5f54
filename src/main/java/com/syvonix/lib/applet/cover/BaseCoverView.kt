/*
 * A FrameLayout base for covers that turns touches into tap callbacks when a callback is set, and
 * otherwise behaves as a plain FrameLayout. A down stores a copy of the event and marks a tap as
 * pending. A move past 10 px on either axis cancels the tap and forwards the move to the page web
 * view. An up with the tap still pending reports it with the stored down event. coverParams is
 * lateinit and is read on every move, so it must be set before touches arrive.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

abstract class BaseCoverView<T : CoverAdapter>(context: Context) : FrameLayout(context), CoverComponent<T> {

    override var parentCover: CoverComponent<out CoverAdapter>? = null
    override lateinit var coverParams: CoverParams
    var pageCore: PageCore? = null

    /**
     * True from ACTION_DOWN until a move past the threshold or ACTION_CANCEL; only while it is
     * true does ACTION_UP report a tap.
     */
    private var touchPending = false
    /**
     * A copy owned by this view, made with MotionEvent.obtain and recycled when the next down
     * replaces it.
     */
    private var lastDownEvent: MotionEvent? = null

    override val contentView: FrameLayout by lazy {
        this
    }

    // Covers inside a scroll cover leave the page web view alone.
    private fun dispatchTouchToPageWebView(dispatch: Boolean, event: MotionEvent?) {
        if (coverParams.inScrollCoverView != true) {
            if (dispatch && event != null) pageCore?.pageWebView?.dispatchTouchEvent(event)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (callback == null) {
            super.onTouchEvent(event)
        } else {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    dispatchTouchToPageWebView(false, null)
                    touchPending = true
                    lastDownEvent?.recycle()
                    // A copy is kept because the framework may reuse the incoming event object
                    // after dispatch.
                    lastDownEvent = MotionEvent.obtain(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    val lastDown = lastDownEvent
                    // A move with no recorded down goes straight to the web view and is not
                    // consumed.
                    if (lastDown == null) {
                        touchPending = false
                        dispatchTouchToPageWebView(true, event)
                        return false
                    }

                    // Moving more than 10 px hands the gesture over to the web view.
                    if (abs((event!!.x - lastDown.x)) > 10 ||
                        abs((event.y - lastDown.y)) > 10
                    ) {
                        touchPending = false
                        dispatchTouchToPageWebView(true, event)
                        return false
                    } else {
                        dispatchTouchToPageWebView(false, null)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    touchPending = false
                }
                MotionEvent.ACTION_UP -> {
                    if (touchPending && lastDownEvent != null) {
                        // The callback gets the stored down event, so the tap position is where
                        // the finger first touched.
                        callback?.onCoverViewTap(this, lastDownEvent!!)
                    }
                    dispatchTouchToPageWebView(false, null)
                }
            }
            // With a callback set, every action is consumed, including a null event.
            true
        }
    }

    override fun addChildCover(child: CoverComponent<out CoverAdapter>) {

    }

    override fun applyCoverParams(params: CoverParams) {
        coverAdapter.applyParams(params)
    }

    fun attach(parent: FrameLayout, coverParams: CoverParams, pageCore: PageCore?) {
        this.pageCore = pageCore
        // parentCover is only set when the parent is itself a cover; otherwise it keeps its
        // current value.
        if (parent is CoverComponent<*>) {
            parentCover = parent as CoverComponent<out CoverAdapter>
        }
        coverAdapter.attachTo(parent, coverParams)
    }
}
