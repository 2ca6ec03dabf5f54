/*
 * Builds its views in code: a progress bar, a vertical failure layout holding title, message and a
 * reload text, and a title bar. init stacks them in the frame with the spinner first, the hidden
 * failure layout next and the hidden navigation bar on top. onLoadingFailure only sets the two
 * texts, and this class never makes the failure views visible itself.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * The SDK's own loading page: a spinner while the applet loads; on failure a title bar, the
 * failure's title and message, and a reload button.
 */
class FinAppletDefaultLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    override val loadingLayout: View = ProgressBar(context)

    private val failureTitle = TextView(context)

    private val failureMessage = TextView(context)

    override val failedNavigationBar = NavigationBar(context)

    override val failureLayout: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(failureTitle)
        addView(failureMessage)
        addView(TextView(context).apply {
            // This id is how the base class names the reload button, so a lookup by
            // R.id.btnFailReload finds this view.
            id = R.id.btnFailReload
            text = "\u21bb"
        })
    }

    /**
     * This runs after the property initialisers above, because Kotlin runs them in declaration
     * order; moved above them, it would add views not yet created.
     */
    init {
        setBackgroundColor(Color.WHITE)
        addView(loadingLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        failureLayout.visibility = View.GONE
        addView(failureLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        failedNavigationBar.visibility = View.GONE
        // Added last, so it draws above the failure layout, pinned to the top.
        addView(failedNavigationBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }

    override fun onLoadingFailure(title: String, message: String) {
        failureTitle.text = title
        failureMessage.text = message
    }
}
