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

    // The right button (the POI chooser's search): shown once given an icon.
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

    // The left (back) button and the room kept for the capsule (the offline web page).
    private val leftButton = TextView(context).also {
        it.text = "\u2039"
        it.textSize = 24f
        it.gravity = Gravity.CENTER
        it.minWidth = (44 * resources.displayMetrics.density).toInt()
        it.visibility = View.GONE
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START))
    }

    private var adaptToCapsule = false

    /** The bar's style ("default", "custom", "customV2", "hide"): what the window's navigationStyle sets. */
    private var navigationStyle: String = "default"

    fun setNavigationStyle(style: String) {
        navigationStyle = style
    }

    fun setLeftButtonVisible(visible: Boolean) {
        leftButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnLeftButtonClickListener(listener: View.OnClickListener) {
        leftButton.setOnClickListener(listener)
    }

    /** Whether the bar keeps its right end clear for the capsule over it. */
    fun setAdaptToCapsule(adapt: Boolean) {
        adaptToCapsule = adapt
    }

    /** Keeps the bar's right end clear of the capsule's width while it shows, when the bar adapts to it. */
    fun adjustForCapsule(capsuleView: CapsuleView, width: Int?) {
        if (!adaptToCapsule) return
        if (capsuleView.visibility != View.VISIBLE) {
            setPadding(paddingLeft, paddingTop, 0, paddingBottom)
            return
        }
        capsuleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        setPadding(paddingLeft, paddingTop, width ?: capsuleView.measuredWidth, paddingBottom)
    }
}
