/*
 * Draws the vConsole overlay: a draggable "vConsole" button over a console web view that is
 * created on demand and inserted beneath it. A ViewDragHelper captures only the button and keeps
 * it inside the view, allowing dragMargin of overhang, and between the stored top and bottom
 * paddings. It writes each new position back into the button's layout params. updatePadding stores
 * those paddings and, when animated, pulls the button back inside them and reveals it.
 * layoutVConsoleBtn resets the button to the bottom-end corner.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.FinWebViewClient
import java.util.Objects
import kotlin.math.max
import kotlin.math.min
import androidx.customview.widget.ViewDragHelper

@SuppressLint("ViewConstructor")
class VConsoleView(
    private val host: Host
) : FrameLayout(host.activity) {
    val vConsoleBtn: TextView
    private var paddingTop = 0
    private var paddingBottom = 0

    /**
     * Null until createVConsoleWebView runs; the manager checks it to tell a first show from later
     * ones.
     */
    var vConsoleWebView: FinWebView? = null

    /**
     * How far the button may be dragged past each edge.
     */
    private val dragMargin = dpToPx(10.5f)
    /**
     * Read at construction for the initial margin, and afterwards as the lowest bottom margin the
     * button is kept at.
     */
    internal var vConsoleBtnMarginBottom = dpToPx(15f)

    private val dragHelper = ViewDragHelper.create(this, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return child === vConsoleBtn
        }

        // Keeps left within [-dragMargin, width - child.width + dragMargin]; for example, width
        // 1080, button 318 and margin 32 give [-32, 794].
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            return max(min(left, width - child.width + dragMargin), -dragMargin)
        }

        // Top runs from paddingTop - dragMargin down to a limit that keeps the button above the
        // larger of paddingBottom - dragMargin and vConsoleBtnMarginBottom. Example: height 2000,
        // button 144, paddingBottom 150, margin 32 and floor 45 give max(118, 45) = 118, so the
        // limit is 1738.
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            return max(
                min(
                    top,
                    height - child.height - max(paddingBottom - dragMargin, vConsoleBtnMarginBottom)
                ), -dragMargin + paddingTop
            )
        }

        // Non-zero ranges on both axes let the helper treat the button as draggable horizontally
        // and vertically.
        override fun getViewHorizontalDragRange(child: View): Int {
            return 1
        }

        override fun getViewVerticalDragRange(child: View): Int {
            return 1
        }

        override fun onViewPositionChanged(
            changedView: View,
            left: Int,
            top: Int,
            dx: Int,
            dy: Int
        ) {
            // Switches to left-and-bottom anchoring, so the next layout pass keeps the dragged
            // position instead of snapping back to the end edge. The params object is changed in
            // place.
            if (changedView == vConsoleBtn) {
                val lp = vConsoleBtn.layoutParams as FrameLayout.LayoutParams
                lp.gravity = Gravity.BOTTOM
                lp.leftMargin = vConsoleBtn.left
                lp.bottomMargin = height - vConsoleBtn.bottom
            }
        }
    })

    init {
        // Hidden until an animated updatePadding reveals it.
        vConsoleBtn = TextView(context).apply {
            visibility = View.INVISIBLE
            setBackgroundResource(R.drawable.fin_applet_btn_console)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            setTextColor(Color.WHITE)
            text = "vConsole"
        }
        val lp = LayoutParams(dpToPx(106f), dpToPx(48f))
        lp.gravity = Gravity.END or Gravity.BOTTOM
        lp.bottomMargin = vConsoleBtnMarginBottom
        addView(vConsoleBtn, lp)
    }

    fun createVConsoleWebView(): FinWebView {
        val webView = VConsoleWebView(Objects.requireNonNull(context), host.finAppConfig, host.finAppInfo)
        // Starts GONE; the manager shows it once the console reports its initial logs.
        webView.visibility = View.GONE
        webView.webView?.setBackgroundColor(Color.TRANSPARENT)
        vConsoleWebView = webView
        webView.setWebViewClient(FinWebViewClient(host, null))
        // Index 0 places the web view beneath the button, so the button stays on top.
        addView(
            vConsoleWebView, 0,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        return vConsoleWebView ?: throw NullPointerException()
    }

    fun layoutVConsoleBtn() {
        val lp = vConsoleBtn.layoutParams as FrameLayout.LayoutParams
        lp.gravity = Gravity.END or Gravity.BOTTOM
        // Uses the same bottom limit as the vertical drag clamp.
        lp.bottomMargin = max(paddingBottom - dragMargin, vConsoleBtnMarginBottom)
        vConsoleBtn.layoutParams = lp
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // In component mode, ask the parents (from this view's own, up) not to intercept from
        // ACTION_DOWN on, so the drag is not taken over mid-gesture.
        if (host.isComponent() && ev?.action == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Only drags the helper can capture, which is only the button, are intercepted; other
        // touches reach the children.
        return ev != null && dragHelper.shouldInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let { dragHelper.processTouchEvent(it) }
        return false
    }

    fun updatePadding(paddingTop: Int, paddingBottom: Int, anim: Boolean) {
        // The paddings are always stored for the drag clamps, but the button itself is only moved
        // and revealed when anim is true.
        this.paddingTop = paddingTop
        this.paddingBottom = paddingBottom
        if (anim) {
            post {
                val height = this.height
                // A height of 0 means the view is not laid out yet, and nothing happens.
                if (height != 0) {
                    val lp = vConsoleBtn.layoutParams as FrameLayout.LayoutParams
                    // Largest bottom margin that keeps the button below the top padding
                    val bottomMax = height - paddingTop - vConsoleBtn.height + dragMargin
                    // Example: height 2000, paddingTop 80, button 144 and margin 32 give bottomMax
                    // 1808, so a margin of 1900 is cut to 1808.
                    if (lp.bottomMargin > bottomMax) {
                        lp.bottomMargin = max(bottomMax, vConsoleBtnMarginBottom)
                        vConsoleBtn.layoutParams = lp
                    }
                    // The bottom floor is applied second, so it wins when both limits conflict.
                    if (lp.bottomMargin < max(this.paddingBottom - dragMargin, vConsoleBtnMarginBottom)) {
                        lp.bottomMargin = max(
                            this.paddingBottom - dragMargin,
                            vConsoleBtnMarginBottom
                        )
                        vConsoleBtn.layoutParams = lp
                    }

                    // The button stays hidden while the console is open.
                    if (vConsoleWebView?.visibility == View.VISIBLE) return@post
                    vConsoleBtn.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Differs from FinWebView only in its tag.
     */
    class VConsoleWebView(
        context: Context,
        finAppConfig: FinAppConfig,
        apiContainer: FinAppInfo?
    ) : FinWebView(
        context,
        finAppConfig,
        false,
        apiContainer
    ) {

        override fun tag(): String {
            return "VConsoleWebView"
        }

    }

}
