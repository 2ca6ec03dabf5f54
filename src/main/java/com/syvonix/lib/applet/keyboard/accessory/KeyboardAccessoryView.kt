/*
 * FrameLayout for one keyboard accessory, holding its params and taking its tag from their id. Its
 * height comes from the style, clamped to 200 dp, and is applied on attach and when updated params
 * change the style or hide flag. The manager positions it through the bottom margin. It consumes
 * all touches, and it must sit in a FrameLayout parent because its layout params are cast to
 * FrameLayout's.
 */
package com.syvonix.lib.applet.keyboard.accessory

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.model.KeyboardAccessoryStyle
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.keyboard.KeyboardAccessoryHost

class KeyboardAccessoryView : FrameLayout, KeyboardAccessoryHost {
    /**
     * Set by the params constructor; it must be set before attach, since onAttachedToWindow reads
     * it.
     */
    lateinit var params: KeyboardAccessoryParams

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    constructor(context: Context, params: KeyboardAccessoryParams) : this(context) {
        this.params = params
        tag = params.id
    }

    fun updateParams(newParams: KeyboardAccessoryParams) {
        FLog.d(TAG, "update\r\nkeyboardAccessoryParams : $newParams\r\nparams: $newParams")
        // Applied only when a non-null new style differs or the hide flag changes. Example: same
        // style, same hide and another field changed keeps the old params.
        if (newParams != params) {
            val style = params.style
            val newStyle = newParams.style
            if ((newStyle != null && newStyle != style) || params.hide != newParams.hide) {
                params = newParams
                applyStyle(newStyle)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Layout params exist once the view is added, so the style is applied here.
        applyStyle(params.style)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consuming every event keeps touches from falling through to views behind the accessory.
        return true
    }

    override fun hide() {
        visibility = View.GONE
    }

    override fun updateBottomMargin(bottomMargin: Int) {
        // Shows the view unless its params ask to hide it.
        visibility = if (params.hide) View.GONE else View.VISIBLE
        (layoutParams as LayoutParams).bottomMargin = bottomMargin
        requestLayout()
    }

    private fun applyStyle(style: KeyboardAccessoryStyle?) {
        val layoutParams = layoutParams as LayoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // A null style gives height 0; a height of 250 is clamped to 200 dp before conversion to
        // pixels.
        layoutParams.height = context.dpToPx(
            style?.height.orZero().toFloat().coerceAtMost(200f)
        )
        requestLayout()
    }

    companion object {
        private const val TAG = "KeyboardAccessory"
    }
}
