package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig

/** A spinner with a line of text, shown while an applet call works; it can't be dismissed by the user. */
class LoadingDialog(context: Context, appConfig: AppConfig) : Dialog(context) {
    private val tip = TextView(context)

    init {
        setCancelable(false)
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val padding = (24 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            addView(tip)
        })
    }

    fun setTip(text: Int) = apply { tip.setText(text) }
}
