/*
 * A ScrollView cover that holds child covers in an inner FrameLayout and reports taps and moves to
 * a ScrollCoverViewCallback while still scrolling. The public constructor places the content view
 * and attaches the adapter to the parent. addChildCover marks each child as inScrollCoverView, so
 * BaseCoverView stops forwarding that child's touches to the page web view. Touches use the same
 * 10 px tap test as BaseCoverView, but every event still reaches ScrollView.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

@SuppressLint("ViewConstructor")
class ScrollCoverView private constructor(context: Context, override val callback: ScrollCoverViewCallback?) : ScrollView(context),
        CoverComponent<CoverFrameView> {

    interface ScrollCoverViewCallback : CoverComponent.CoverLayerCallback {
        fun onChildTouch(child: CoverComponent<out CoverAdapter>, event: MotionEvent)
    }

    override lateinit var coverParams: CoverParams
    override val coverAdapter = CoverFrameView(context, this, this)
    override val contentView by lazy { FrameLayout(context) }
    override var parentCover: CoverComponent<out CoverAdapter>? = null

    private var touchPending = false
    private var lastDownEvent: MotionEvent? = null

    constructor(context: Context, parent: FrameLayout, coverParams: CoverParams, callback: ScrollCoverViewCallback?)
            : this(context, callback) {
        if (parent is CoverComponent<*>) {
            parentCover = parent as CoverComponent<out CoverAdapter>
        }
        // -1, -1 is MATCH_PARENT for width and height.
        addView(contentView, -1, -1)
        coverAdapter.attachTo(parent, coverParams)
    }

    override fun addChildCover(child: CoverComponent<out CoverAdapter>) {
        if (child is View) {
            // The flag is set before the child is added; children that are not Views are ignored.
            child.coverParams.inScrollCoverView = true
            // -2, -2 is WRAP_CONTENT for both dimensions.
            contentView.addView(child, -2, -2)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (callback == null) {
            super.onTouchEvent(event)
        } else {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchPending = true
                    lastDownEvent?.recycle()
                    lastDownEvent = MotionEvent.obtain(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Reported before the tap test, so the callback sees every move, including
                    // those within 10 px.
                    callback?.onChildTouch(this, event!!)
                    val lastDown = lastDownEvent
                    if (lastDown == null) {
                        touchPending = false
                    } else if (abs(event!!.x - lastDown.x) > 10 ||
                            abs(event.y - lastDown.y) > 10) {
                        touchPending = false
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    touchPending = false
                }
                MotionEvent.ACTION_UP -> {
                    if (touchPending && lastDownEvent != null) {
                        callback?.onCoverViewTap(this, lastDownEvent!!)
                    }
                }
            }
            // Unlike BaseCoverView, the result comes from ScrollView, so dragging still scrolls
            // the content.
            super.onTouchEvent(event)
        }
    }

    override fun applyCoverParams(params: CoverParams) {
        coverAdapter.applyParams(params)
    }
}
