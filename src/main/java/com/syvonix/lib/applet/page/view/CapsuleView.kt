package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The applet's capsule at the top right of its screen: the more button, the close button, and a
 * mark while the applet uses the location or the microphone.
 */
class CapsuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val usingView = button("")
    private val moreButton = button("\u00b7\u00b7\u00b7")
    private val closeButton = button("\u00d7")

    /** What the applet is using now, by type. */
    private val using = LinkedHashSet<UsingType>()

    /** The box of the more and close buttons: the menu button whose bounds the applet asks for. */
    val buttonContainer = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        usingView.visibility = View.GONE
        addView(usingView)
        buttonContainer.addView(moreButton)
        buttonContainer.addView(closeButton)
        addView(buttonContainer)
        setButtonStyle("dark")
    }

    private fun button(text: String) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        minWidth = (40 * resources.displayMetrics.density).toInt()
    }

    /** Shows or hides the more button (left) and the close button (right). */
    fun setButtonsVisibility(leftButtonVisibility: Boolean, rightButtonVisibility: Boolean) {
        moreButton.visibility = if (leftButtonVisibility) View.VISIBLE else View.GONE
        closeButton.visibility = if (rightButtonVisibility) View.VISIBLE else View.GONE
    }

    fun setOnMoreButtonClickListener(listener: OnClickListener?) {
        moreButton.setOnClickListener(listener)
    }

    fun setOnCloseButtonClickListener(listener: OnClickListener?) {
        closeButton.setOnClickListener(listener)
    }

    /** "light" draws the buttons light, for a dark page; anything else dark. */
    fun setButtonStyle(style: String) {
        val color = if (style == "light") Color.WHITE else Color.BLACK
        usingView.setTextColor(color)
        moreButton.setTextColor(color)
        closeButton.setTextColor(color)
    }

    /** Shows or hides the whole capsule, with the animation when one is given. */
    fun setVisible(visible: Boolean, animation: Animation?) {
        visibility = if (visible) View.VISIBLE else View.GONE
        animation?.let { startAnimation(it) }
    }

    fun isVisible(): Boolean = visibility == View.VISIBLE

    /** Enables the close button, and shows or hides it. */
    fun enableButtonClose(enabled: Boolean, visible: Boolean) {
        closeButton.isEnabled = enabled
        closeButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** status 1: the applet started using it; any other status: it stopped. */
    fun notifyUsing(status: Int, type: UsingType) {
        if (status == 1) using.add(type) else using.remove(type)
        showUsing()
    }

    /** Drops the mark of one use; force drops it even while the applet still uses it. */
    fun cancelUsing(type: Int, force: Boolean) {
        val usingType = UsingType.values().getOrNull(type) ?: return
        if (force || using.contains(usingType)) {
            using.remove(usingType)
            showUsing()
        }
    }

    private fun showUsing() {
        usingView.text = using.joinToString(" ") { if (it == UsingType.LOCATION) "\u25ce" else "\u25cf" }
        usingView.visibility = if (using.isEmpty()) View.GONE else View.VISIBLE
    }
}
