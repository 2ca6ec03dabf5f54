package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.modules.ext.dp
import org.json.JSONObject

/**
 * A page's toast (written from its callers: the loading toast while a page's packages download):
 * a box with a spinner and a title over the page; with a mask the page takes no touches meanwhile.
 */
class ToastView(context: Context) : FrameLayout(context) {

    private val title = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    init {
        visibility = View.GONE
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(16), dp(16), dp(16))
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(Color.argb(0xb0, 0, 0, 0))
            }
            addView(ProgressBar(context))
            addView(title)
        }
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** Shows the toast with the title of [params] (`{"title": ...}`); [mask] keeps touches from the page. */
    fun show(mask: Boolean, params: String) {
        title.text = try {
            JSONObject(params).optString("title")
        } catch (e: Exception) {
            ""
        }
        isClickable = mask
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
