package com.syvonix.lib.applet.widget.layout

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * The base of a page's view (written from its callers, PageView and ComponentPageView): a layout
 * showing one content view, with a back gesture that a page may turn off.
 */
open class BaseLayout(context: Context) : FrameLayout(context) {

    /** Whether the page may be closed by a swipe; component pages turn it off. */
    private var enableGesture = true

    fun setContentView(view: View) {
        removeAllViews()
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setEnableGesture(enable: Boolean) {
        enableGesture = enable
    }
}
