/*
 * Pins a TextAreaConfirmBar to the bottom of a FrameLayout container and shows or hides it by
 * switching the container's visibility. The bar is created lazily from the container's context. It
 * is attached during construction, with a ConfirmBarCallback built from the page core, so show,
 * hide and the height queries all act on that single attached bar.
 */
package com.syvonix.lib.applet.input.editor

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.ext.dp
import com.syvonix.lib.applet.page.PageCore

internal class ConfirmBarView(pageCore: PageCore, private val container: FrameLayout) :
    ConfirmBar {
    private val context: Context by lazy {
        container.context
    }

    @get:JvmName("bar")
    private val confirmBar by lazy {
        TextAreaConfirmBar(context)
    }

    init {
        confirmBar.callback = ConfirmBarCallback(pageCore)
        container.addView(
            confirmBar,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            })
    }

    override fun show(height: Int) {
        container.visibility = View.VISIBLE
        // The height given to show is handed on to the bar as its bottom margin.
        confirmBar.updateBottomMargin(height)
    }

    override fun hide() {
        container.visibility = View.GONE
        confirmBar.hide()
    }

    override fun getVisibleHeight(): Int {
        // A GONE container reports 0, so callers see no height for a hidden bar.
        return if (container.visibility == View.VISIBLE) {
            confirmBar.height
        } else {
            0
        }
    }

    // Falls back to a default bar height of 49dp while the bar is not shown
    override fun getBarHeight(): Int {
        val visibleHeight = getVisibleHeight()
        return if (visibleHeight > 0) {
            visibleHeight
        } else {
            confirmBar.dp(49)
        }
    }

    override fun getConfirmBar(): TextAreaConfirmBar = confirmBar

}
