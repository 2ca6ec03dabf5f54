package com.syvonix.lib.applet.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The title bar of the SDK's screens. Written from its callers: they set its title, colours and loading spinner.
 */
class NavigationBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val titleView = TextView(context).also {
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    // The right button (the POI chooser's search, issue 34): shown once given an icon.
    private val rightButton = ImageView(context).also {
        it.visibility = View.GONE
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
    }

    fun setRightButtonIcon(resId: Int) {
        rightButton.setImageResource(resId)
        rightButton.visibility = View.VISIBLE
    }

    fun setOnRightButtonClickListener(listener: View.OnClickListener) {
        rightButton.setOnClickListener(listener)
    }

    /** The spinner beside the title while the page shows its navigation bar loading. */
    val loadingView = ProgressBar(context).also {
        it.visibility = View.GONE
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START))
    }

    fun setLoading(show: Boolean) {
        loadingView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setTitleColor(color: Int) {
        titleView.setTextColor(color)
    }
}
