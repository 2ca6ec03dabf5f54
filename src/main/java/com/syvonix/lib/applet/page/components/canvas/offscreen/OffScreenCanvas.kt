/*
 * Provides an offscreen Android Canvas that draws into its own ARGB_8888 bitmap, sized when the
 * canvas is built, and exposes it through ICanvas. A single OffScreenCanvasContext is created with
 * the canvas and returned for every getContext request. renderer() replays that context's drawing
 * onto this canvas. OffScreenDebugger is a process-wide object that can overlay the bitmap in a
 * centred ImageView on the activity window. Its isActive() gate returns false, so install and
 * display never touch any view.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.CanvasUtils
import org.json.JSONObject
import java.lang.ref.WeakReference

class OffScreenCanvas(
    override val canvasId: String,
    context: Context,
    width: Int,
    height: Int
) : Canvas(), ICanvas {
    companion object {
        private const val TAG = "OffScreenCanvas"
    }

    /**
     * Held weakly so the canvas does not keep the context reachable; once it is cleared,
     * getContext() throws and the dp getters hit a NullPointerException.
     */
    private val contextRef = WeakReference(context)

    override val canvasContext = OffScreenCanvasContext(this)
    private val drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    init {
        setBitmap(drawingBitmap)
        // OffScreenDebugger is one shared object, so this resets the flag for every canvas each
        // time one is constructed.
        OffScreenDebugger.setDebuggable(false)
        // The constructor needs an Activity, because this cast throws ClassCastException for any
        // other Context.
        OffScreenDebugger.install(context as Activity)
    }

    /**
     * contextType and options are ignored; every call returns the same context instance.
     */
    override fun getContext(contextType: String, options: JSONObject?): ICanvasContext {
        return canvasContext
    }

    /**
     * The order is clear first, then let the context draw onto this canvas, then pass the result
     * to the debugger.
     */
    override fun renderer() {
        CanvasUtils.clear(this)
        canvasContext.onDraw(this)
        OffScreenDebugger.display(canvasContext)
    }

    override fun getContext(): Context {
        val context = contextRef.get()
        if (context != null) {
            return context
        } else {
            throw IllegalStateException("Do not use a destroyed Canvas")
        }
    }

    /**
     * Returns an immutable bitmap built from the drawing surface, not the surface itself.
     */
    override fun getBitmap(): Bitmap {
        return Bitmap.createBitmap(drawingBitmap)
    }

    override fun getWidthDp(): Float {
        // width is the bitmap width in pixels, so 1080 px at density 3.0 gives 360 dp.
        return width.toFloat() / contextRef.get()!!.resources.displayMetrics.density
    }

    override fun getHeightDp(): Float {
        return height.toFloat() / contextRef.get()!!.resources.displayMetrics.density
    }

    override fun getPixelRatioX(): Float {
        // Canvas has no such method, so this delegates to the ICanvas default.
        return super.getPixelRatioX()
    }

    override fun getPixelRatioY(): Float {
        return super.getPixelRatioY()
    }

    /**
     * for developers
     * 方便开发者展示OffScreenCanvas方便调试
     */
    object OffScreenDebugger {

        /**
         * This tag lets isInstalled find an existing overlay, so install adds at most one per
         * window.
         */
        private const val DISPLAY_VIEW_TAG = "FIN_OFFSCREEN_CANVAS_DISPLAY_TAG"

        private var isDebuggable = false

        private fun getDisplayView(activity: Activity): ImageView? {
            return activity.window.decorView.findViewWithTag<View>(DISPLAY_VIEW_TAG) as ImageView?
        }

        /**
         * Gates both install and display; it returns false regardless of isDebuggable.
         */
        private fun isActive(): Boolean {
            return false
        }

        private fun isInstalled(activity: Activity): Boolean {
            return getDisplayView(activity) != null
        }

        fun display(context: OffScreenCanvasContext) {
            if (isActive()) {
                val activity = context.context as Activity
                if (isInstalled(activity)) {
                    // The overlay is given drawingBitmap itself, so it shows later drawing without
                    // another call.
                    getDisplayView(activity)?.setImageBitmap(
                            (context.iCanvas as OffScreenCanvas).drawingBitmap
                    )
                }
            }
        }

        fun install(activity: Activity) {
            if (!isActive()) {
                return
            }
            if (!isInstalled(activity)) {
                val displayView: View = ImageView(activity)
                displayView.tag = DISPLAY_VIEW_TAG
                val gradientDrawable = GradientDrawable()
                // The dashed border is 1 dp wide with 4 dp dashes and 2 dp gaps, each truncated to
                // whole pixels, e.g. density 2.75 gives 2, 11 and 5 px.
                gradientDrawable.setStroke(
                        (1 * displayView.resources.displayMetrics.density).toInt(),
                        Color.LTGRAY,
                        (4 * displayView.resources.displayMetrics.density).toInt().toFloat(),
                        (2 * displayView.resources.displayMetrics.density).toInt().toFloat()
                )
                displayView.background = gradientDrawable
                (activity.window.decorView as FrameLayout).addView(displayView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                ))
            }
        }

        fun setDebuggable(isDebuggable: Boolean) {
            this.isDebuggable = isDebuggable
        }

    }
}
