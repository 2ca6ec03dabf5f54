/*
 * A confirm bar shown above the keyboard for a text area. It inflates its own layout, and tapping
 * its complete button first tells the callback to confirm and then hides the keyboard. The host
 * calls updateBottomMargin with a height, and the bar chooses a dark or light background before
 * moving itself by setting its bottom margin. The callback is dropped when the view is detached.
 */
package com.syvonix.lib.applet.input.editor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.page.components.keyboard.KeyboardAccessoryHost
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.ThemeModeUtil

class TextAreaConfirmBar constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs), KeyboardAccessoryHost {

    /**
     * Set by the owner and cleared on detach. After that, taps and margin updates no longer reach
     * it.
     */
    var callback: ConfirmCallback? = null

    interface ConfirmCallback {
        fun onConfirm()
        fun getBarHeight(): Int
    }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_text_area_confirm_bar, this)
        findViewById<TextView>(R.id.tvComplete).setOnClickListener {
            callback?.onConfirm()
            KeyboardUtils.hideKeyboard(context)
        }
    }

    override fun updateBottomMargin(height: Int) {
        val config = FinAppEnv.finAppConfig.uiConfig
        if(ThemeModeUtil.isNeedSetDarkMode(config, context)) {
            findViewById<FrameLayout>(R.id.flRoot).setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_dark)
        } else {
            findViewById<FrameLayout>(R.id.flRoot).setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_light)
        }
        // The margin is the given height minus the callback's bar height, for example 800 − 120 =
        // 680; with no callback the full height is used. The cast throws if the parent does not
        // supply FrameLayout.LayoutParams.
        val barHeight = callback?.getBarHeight() ?: 0
        val lp = layoutParams as FrameLayout.LayoutParams
        lp.bottomMargin = (height - barHeight)
        requestLayout()
    }

    override fun hide() {
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        callback = null
    }
}
