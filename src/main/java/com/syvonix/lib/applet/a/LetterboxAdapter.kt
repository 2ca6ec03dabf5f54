/*
 * Pads the activity's content so the applet sits in a centered band of width-to-height ratio
 * contentRatio, with the background color from onAttached showing around it. Size changes,
 * orientation changes and onCreate each register a one-shot global layout listener, and that
 * listener calls applyLetterbox after the next layout pass. applyLetterbox takes appletMode for
 * FinAppHomeActivity and LetterboxModeHolder.mode for other activities. It compares the
 * long-to-short side ratio with thresholdRatio and sets matching top and bottom, or left and
 * right, padding. clearLetterbox forces zero padding until restoreLetterbox is called.
 */
package com.syvonix.lib.applet.a

import android.content.res.Configuration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.LetterboxModeHolder
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.modules.ext.windowWidth

open class LetterboxAdapter(activity: BaseActivity) : FullscreenController(activity) {

    /**
     * When set, all padding is cleared whatever the mode. clearLetterbox() and restoreLetterbox()
     * toggle it and reapply at once.
     */
    private var letterboxCleared: Boolean = false

    /**
     * Long-to-short side ratios at or above this skip padding in the branches that test it.
     */
    private val thresholdRatio = 1.5f

    /**
     * A padded landscape band keeps height screenWidth / contentRatio, and a padded portrait band
     * keeps width screenHeight / contentRatio.
     */
    private val contentRatio = 1.7777778f

    /**
     * Read only when the activity is a FinAppHomeActivity.
     */
    private var appletMode: String = "auto"

    override fun onSizeChanged(width: Int, height: Int) {
        // Does nothing once the host is released.
        if (isHostReleased) return

        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        @Suppress("DEPRECATION")
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // One-shot listener: it removes itself on the first layout pass, so applyLetterbox()
                // runs once per call.
                content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                applyLetterbox()
            }
        })
    }

    override fun onAttached() {
        super.onAttached()

        if (isHostReleased) return

        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.setBackgroundColor(ContextCompat.getColor(activity, R.color.fin_color_adaptive_resizeable_bg_auto))
    }

    fun clearLetterbox() {
        letterboxCleared = true
        applyLetterbox()
    }

    fun restoreLetterbox() {
        letterboxCleared = false
        applyLetterbox()
    }

    fun applyLetterbox() {
        // FinAppHomeActivity pads its host root view, and other activities pad
        // android.R.id.content. setPadding is called only when the current padding differs,
        // comparing left and right with the horizontal value and top and bottom with the top
        // value. Every caller passes matching pairs.
        val updatePadding = { paddingHorizontal: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int ->
            if (activity is FinAppHomeActivity) {
                val contentView = (activity as FinAppHomeActivity).host!!.rootView()
                val applyPadding = contentView.paddingLeft != paddingHorizontal ||
                        contentView.paddingRight != paddingHorizontal ||
                        contentView.paddingTop != paddingTop || contentView.paddingBottom != paddingTop
                if (applyPadding) {
                    contentView.setPadding(paddingHorizontal, paddingTop, paddingRight, paddingBottom)
                }
            } else {
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                val applyPadding = content.paddingLeft != paddingHorizontal ||
                        content.paddingRight != paddingHorizontal ||
                        content.paddingTop != paddingTop || content.paddingBottom != paddingTop
                if (applyPadding) {
                    content.setPadding(paddingHorizontal, paddingTop, paddingRight, paddingBottom)
                }
            }
        }

        if (letterboxCleared) {
            updatePadding(0, 0, 0, 0)
            return
        }

        val screenWidth = activity.windowWidth()
        val screenHeight = activity.windowHeight()

        // Swapped in portrait so realRatio is the long side over the short side in either
        // orientation. Example: a 1080x1920 portrait window gives 1920 / 1080 ≈ 1.78.
        val realWidth: Float
        val realHeight: Float
        if (currentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            realWidth = screenWidth.toFloat()
            realHeight = screenHeight.toFloat()
        } else {
            realWidth = screenHeight.toFloat()
            realHeight = screenWidth.toFloat()
        }

        // Screens at least as wide as the threshold ratio get no letterbox padding
        val realRatio = realWidth / realHeight

        val mode = if (activity is FinAppHomeActivity) {
            appletMode
        } else {
            LetterboxModeHolder.mode
        }

        // Any mode other than landscape or auto, portrait included, takes the else branch.
        when (mode) {
            "landscape" -> {
                val vertical: Int
                if (currentOrientation() == Configuration.ORIENTATION_LANDSCAPE && realRatio >= thresholdRatio) {
                    vertical = 0
                } else {
                    // Example: a 1080x1920 portrait window in landscape mode gives (1920 - 1080 /
                    // 1.7777778) / 2 = (1920 - 607.5) / 2, which truncates to 656 px top and
                    // bottom.
                    vertical = ((screenHeight - screenWidth / contentRatio) / 2).toInt()
                }
                updatePadding(0, vertical, 0, vertical)
            }
            "auto" -> {
                if (currentOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    val vertical: Int
                    if (realRatio >= thresholdRatio) {
                        vertical = 0
                    } else {
                        // Example: a 1280x1024 landscape window has ratio 1.25, below 1.5, so
                        // vertical = (1024 - 720) / 2 = 152.
                        vertical = ((screenHeight - screenWidth / contentRatio) / 2).toInt()
                    }
                    updatePadding(0, vertical, 0, vertical)
                } else {
                    if (realRatio >= thresholdRatio) {
                        updatePadding(0, 0, 0, 0)
                    } else {
                        // Example: a 1024x1280 portrait window has ratio 1.25, so horizontal =
                        // (1024 - 1280 / 1.7777778) / 2 = 152.
                        val horizontal = ((screenWidth - screenHeight / contentRatio) / 2).toInt()
                        updatePadding(horizontal, 0, horizontal, 0)
                    }
                }
            }
            else -> {
                val horizontal: Int
                if (currentOrientation() == Configuration.ORIENTATION_PORTRAIT && realRatio >= thresholdRatio) {
                    horizontal = 0
                } else {
                    // Example: a 1920x1080 landscape window gives (1920 - 607.5) / 2, truncated to
                    // 656 px left and right.
                    horizontal = ((screenWidth - screenHeight / contentRatio) / 2).toInt()
                }
                updatePadding(horizontal, 0, horizontal, 0)
            }
        }
    }

    override fun onCreate() {
        // Uses the same deferred path as an orientation change, so the first padding waits for the
        // initial layout.
        onOrientationChanged(currentOrientation())
    }

    override fun onOrientationChanged(orientation: Int) {
        if (isHostReleased) return

        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        @Suppress("DEPRECATION")
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                applyLetterbox()
            }
        })
    }

    /**
     * A new mode takes effect on the next applyLetterbox() call, not at once.
     */
    fun setAppletMode(mode: String) {
        this.appletMode = mode
    }
}
