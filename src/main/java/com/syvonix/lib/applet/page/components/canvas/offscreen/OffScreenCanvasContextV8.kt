/*
 * Implements a small 2D drawing API (clear and fill rectangles, fill and stroke text, measure
 * text) for OffScreenCanvasV8 and its V8 runtime. Coordinates come in canvas units and are scaled
 * by the canvas pixel ratios into bitmap pixels. All drawing shares one Paint, and fill() and
 * stroke() set its colour and style just before each draw. initV8Runtime must run before
 * measureText, which allocates its result in that runtime.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.size.CanvasContextAttributes
import com.syvonix.lib.applet.modules.ext.getDensity
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import kotlin.math.abs

class OffScreenCanvasContextV8(
        override val iCanvas: OffScreenCanvasV8
) : ICanvasContext {
    /**
     * measureText throws UninitializedPropertyAccessException until initV8Runtime has stored a
     * runtime.
     */
    private lateinit var v8: V8

    companion object {
        private const val TAG = "OffScreenCanvasContextV8"
    }

    private val paint = Paint().apply {
        typeface = Typeface.SANS_SERIF
        // The base text size is 10 units times density, e.g. 30 px at density 3.0.
        textSize = 10 * getContext().getDensity()
    }
    /**
     * Both colours start as the Paint's initial colour and are copied into paint only when fill()
     * or stroke() runs.
     */
    private var fillStyle: Int = paint.color
    private var strokeStyle: Int = paint.color
    private var baseline: String = "alphabetic"

    /**
     * Shifts y so that the named baseline, not the alphabetic one, sits at y. Ascent is negative,
     * so with "top", y = 100 and ascent -28 the text is drawn at 128. Unknown names fall back to
     * alphabetic.
     */
    private fun computeRealY(y: Float): Float {
        val subY: Float = when (baseline) {
            "alphabetic" -> 0F
            "top" -> paint.fontMetrics.ascent
            "bottom" -> paint.fontMetrics.descent
            "middle" -> (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2
            "hanging" -> paint.fontMetrics.top
            "ideographic" -> paint.fontMetrics.bottom
            else -> 0F
        }
        return y - subY
    }

    /**
     * The shared paint keeps this colour and style after the handler returns, so each draw must go
     * through fill() or stroke().
     */
    private fun fill(handler: (Paint) -> Unit) {
        paint.color = fillStyle
        paint.style = Paint.Style.FILL
        handler(paint)
    }

    private fun stroke(handler: (Paint) -> Unit) {
        paint.color = strokeStyle
        paint.style = Paint.Style.STROKE
        handler(paint)
    }

    fun getContext(): Context = iCanvas.getContext()

    override fun getCanvasType(): ICanvasContext.Type {
        return ICanvasContext.Type.TWO_D
    }

    private fun getPixelsX(value: Number): Int {
        // toInt truncates toward zero, e.g. ratio 2.5 and value 3 give 7 px. Edges are converted
        // separately, so a rectangle's pixel width can differ from width times ratio.
        return (iCanvas.getPixelRatioX() * value.toFloat()).toInt()
    }

    private fun getPixelsY(value: Number): Int {
        return (iCanvas.getPixelRatioY() * value.toFloat()).toInt()
    }

    fun clearRect(x: Double,
                  y: Double,
                  width: Double,
                  height: Double) {
        iCanvas.canvas.apply {
            // save and restore keep the clip from limiting later drawing.
            save()
            clipRect(getPixelsX(x), getPixelsY(y), getPixelsX(x + width), getPixelsY(y + height))
            // CLEAR mode sets every pixel inside the clip to fully transparent instead of
            // blending.
            drawColor(0, PorterDuff.Mode.CLEAR)
            restore()
        }
    }

    fun fillRect(x: Double,
                 y: Double,
                 width: Double,
                 height: Double) {
        fill {
            iCanvas.canvas.apply {
                drawRect(
                        getPixelsX(x).toFloat(),
                        getPixelsY(y).toFloat(),
                        getPixelsX(x + width).toFloat(),
                        getPixelsY(y + height).toFloat(),
                        it
                )
            }
        }
    }

    fun fillText(vararg args: Any) {
        // Expects text, x and y first and ignores extra args. Fewer than three throws, and x or y
        // whose text is not a float throws NumberFormatException.
        val text = args[0].toString()
        val originX = getPixelsX(args[1].toString().toFloat())
        val originY = getPixelsY(args[2].toString().toFloat())
        fill {
            iCanvas.canvas.drawText(
                    text,
                    originX.toFloat(),
                    computeRealY(originY.toFloat()),
                    it
            )
        }
    }

    fun measureText(text: String): V8Object {
        // Paint measures in pixels, so results are divided back into canvas units, e.g. 60 px at
        // ratio 3 gives 20. The vertical metrics are divided by the X ratio too.
        val width = paint.measureText(text) / iCanvas.getPixelRatioX()
        val textMetrics = V8Object(v8)
        textMetrics.add("width", width.toDouble())
        // top and ascent are negative in Android font metrics, so abs gives positive distances.
        textMetrics.add("fontBoundingBoxAscent", abs(paint.fontMetrics.top).toDouble() / iCanvas.getPixelRatioX())
        textMetrics.add("fontBoundingBoxDescent", abs(paint.fontMetrics.bottom).toDouble() / iCanvas.getPixelRatioX())
        textMetrics.add("actualBoundingBoxAscent", abs(paint.fontMetrics.ascent).toDouble() / iCanvas.getPixelRatioX())
        textMetrics.add("actualBoundingBoxDescent", abs(paint.fontMetrics.descent).toDouble() / iCanvas.getPixelRatioX())
        return textMetrics
    }

    fun strokeText(vararg args: Any) {
        val text = args[0].toString()
        val originX = getPixelsX(args[1].toString().toFloat())
        val originY = getPixelsY(args[2].toString().toFloat())
        stroke {
            iCanvas.canvas.drawText(
                    text,
                    originX.toFloat(),
                    computeRealY(originY.toFloat()),
                    it
            )
        }
    }

    override fun isContextLost(): Boolean {
        TODO("Not yet implemented")
    }

    override fun getContextAttributes(): CanvasContextAttributes {
        TODO("Not yet implemented")
    }

    override fun initV8Runtime(v8: V8) {
        // This runtime is used only to create the objects returned by measureText.
        this.v8 = v8
    }

    override fun isV8RuntimeInitialized(): Boolean {
        return super.isV8RuntimeInitialized()
    }
}
