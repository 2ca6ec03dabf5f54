/*
 * Hosts a 2D drawing context inside an Android view. The view owns one Canvas2DContext, hands it
 * out from getContext, forwards each size change and draw pass to it, and asks for a redraw
 * through renderer. renderer uses invalidate on the main thread and postInvalidate elsewhere, so
 * any thread can call it. getBitmap captures the current contents by running the normal draw path
 * into an offscreen bitmap.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.syvonix.lib.applet.modules.ext.isMainThread
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import org.json.JSONObject
import kotlin.math.max

class Canvas2DView : View, ICanvas {

    companion object {
        private const val TAG = "Canvas2DView"
    }

    /**
     * Receives this view at construction. It is the one instance that getContext returns and that
     * gets every onSizeChanged and onDraw call.
     */
    override val canvasContext = Canvas2DContext(this)
    private val debugRectF = RectF()
    private val debugPaint = Paint().apply {
        this.style = Paint.Style.STROKE
        this.color = Color.LTGRAY
        this.isAntiAlias = true
        // Sizes are converted from dp to pixels and truncated to whole pixels by toInt. At density
        // 2.75, 1 dp becomes 2.0 px and 8 dp becomes 22.0 px.
        this.strokeWidth = (1 * context.resources.displayMetrics.density).toInt().toFloat()
        this.textSize = (8 * context.resources.displayMetrics.density).toInt().toFloat()
        this.pathEffect =
            DashPathEffect(
                floatArrayOf(
                    (4 * context.resources.displayMetrics.density).toInt().toFloat(),
                    (4 * context.resources.displayMetrics.density).toInt().toFloat()
                ), 0f
            )
    }
    private val debugPadding = (8 * context.resources.displayMetrics.density).toInt().toFloat()
    /**
     * Labels for the debug overlay. Each is drawn by drawDebugLines at the position its suffix
     * marks there; for example, textRT is right-aligned at the top and textBC is at the bottom
     * center.
     */
    private var textLT = ""
    private var textRT = ""
    private var textRB = ""
    private var textLB = ""
    private var textLC = ""
    private var textTC = ""
    private var textRC = ""
    private var textBC = ""

    constructor(context: Context) : super(context) {
        // Each constructor sets the hardware layer, so the setting holds however the view is
        // created or inflated.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Comes from the view's tag, or "default" when no tag is set, so all untagged views report the
     * same id.
     */
    override val canvasId: String
        get() = tag?.toString() ?: "default"

    override fun renderer() {
        if (isMainThread()) {
            invalidate()
        } else {
            postInvalidate()
        }
    }

    /**
     * Both arguments are ignored, so every call returns the same 2D context whatever type or
     * options are passed.
     */
    override fun getContext(contextType: String, options: JSONObject?): ICanvasContext {
        return canvasContext
    }

    override fun getBitmap(): Bitmap {
        // Uses the current laid-out size. Before layout, width or height is 0 and
        // Bitmap.createBitmap throws. draw runs the full view draw, including onDraw, onto the
        // bitmap's canvas.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Only the new pixel size is forwarded; the old size is not passed on.
        canvasContext.onSizeChanged(w, h)
    }

    override fun onDraw(canvas: Canvas?) {
        // The framework signature allows a null canvas; a null one returns here instead of
        // reaching the context.
        canvas ?: return
        canvasContext.onDraw(canvas)
    }

    override fun getHeightDp(): Float {
        // Converts pixels to dp. For example, 1080 px at density 2.75 gives about 392.7 dp.
        return height / context.resources.displayMetrics.density
    }

    override fun getWidthDp(): Float {
        return width / context.resources.displayMetrics.density
    }

    /**
     * Draws a dashed outline of debugRectF with its two center lines, then the eight labels, then
     * the tail of canvasId.
     */
    private fun drawDebugLines(canvas: Canvas) {
        debugPaint.style = Paint.Style.STROKE
        canvas.drawRect(debugRectF, debugPaint)
        canvas.drawLine(
            debugRectF.centerX(),
            debugRectF.top,
            debugRectF.centerX(),
            debugRectF.bottom,
            debugPaint
        )
        canvas.drawLine(
            debugRectF.left,
            debugRectF.centerY(),
            debugRectF.right,
            debugRectF.centerY(),
            debugPaint
        )
        // Text is drawn with a filled style. The style was switched to STROKE for the outline
        // above, so it must be switched back on each call.
        debugPaint.style = Paint.Style.FILL_AND_STROKE
        // drawText takes the baseline y. Top labels therefore add textSize so they sit inside the
        // top edge, while bottom labels sit padding above the bottom edge.
        canvas.drawText(
            textLT,
            debugRectF.left + debugPadding,
            debugRectF.top + debugPaint.textSize + debugPadding,
            debugPaint
        )
        // Right-side labels subtract their measured width, so the text ends padding short of the
        // right edge.
        canvas.drawText(
            textRT,
            debugRectF.right - debugPaint.measureText(textRT) - debugPadding,
            debugRectF.top + debugPaint.textSize + debugPadding,
            debugPaint
        )
        canvas.drawText(
            textLB,
            debugRectF.left + debugPadding,
            debugRectF.bottom - debugPadding,
            debugPaint
        )
        canvas.drawText(
            textRB,
            debugRectF.right - debugPaint.measureText(textRB) - debugPadding,
            debugRectF.bottom - debugPadding,
            debugPaint
        )
        canvas.drawText(
            textLC,
            debugRectF.left + debugPadding,
            debugRectF.centerY() + debugPaint.textSize + debugPadding,
            debugPaint
        )
        canvas.drawText(
            textTC,
            debugRectF.centerX() + debugPadding,
            debugRectF.top + debugPaint.textSize + debugPadding,
            debugPaint
        )
        canvas.drawText(
            textRC,
            debugRectF.right - debugPaint.measureText(textRC) - debugPadding,
            debugRectF.centerY() + debugPaint.textSize + debugPadding,
            debugPaint
        )
        canvas.drawText(
            textBC,
            debugRectF.centerX() + debugPadding,
            debugRectF.bottom - debugPadding,
            debugPaint
        )

        canvasId.run {
            // Keeps at most the last 10 characters. "page-canvas-primary" (19 chars) starts at
            // index 9 and gives "as-primary", while ids shorter than 10 are drawn whole because
            // max keeps the start at 0.
            canvas.drawText(substring(max(length - 10, 0)), 0f, 20f, debugPaint)
        }
    }

}
