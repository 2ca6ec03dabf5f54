/*
 * Extends Paint with canvas-style fill, stroke, alpha and font settings that are stored separately
 * and copied onto the underlying Paint only when toFillPaint, toStrokePaint or toImagePaint is
 * called. The paint therefore draws with whichever of these was called last. Font style, weight
 * and family strings are combined into a Typeface whenever one of them changes. getTextBaselineYOf
 * turns the baseline name into a y offset. The copy constructor, set and reset keep these extra
 * fields in step with the Paint state.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import com.syvonix.lib.applet.modules.log.FLog
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class MyPaint : Paint {

    companion object {
        private const val DEFAULT_STROKE_WIDTH = 1.4f
        private const val TAG = "MyPaint"
    }

    /**
     * Fill and stroke each keep a shader and a color. When the shader is non-null it is applied
     * and also decides how alpha is computed.
     */
    private var fillShader: Shader? = null
    private var fillColor = Color.BLACK
    private var strokeShader: Shader? = null
    private var strokeColor = Color.BLACK
    /**
     * Global alpha on a 0 to 255 scale. The setter stores any value without clamping it.
     */
    private var globalAlpha = 255

    private var fontStyle: String = "normal"
    private var fontWeight: String = "normal"
    private var fontFamily: String = "sans-serif"
    private var currentFont: Typeface = Typeface.DEFAULT
    /**
     * Read only by getTextBaselineYOf; unknown names behave like "normal".
     */
    private var baseline: String = "normal"

    constructor() : super() {
        isAntiAlias = true
        strokeWidth = DEFAULT_STROKE_WIDTH
    }

    /**
     * super(paint) copies the base Paint state. The extra fields are copied by hand because Paint
     * does not know about them.
     */
    constructor(paint: MyPaint) : super(paint) {
        isAntiAlias = true
        strokeWidth = DEFAULT_STROKE_WIDTH

        fillShader = paint.fillShader
        fillColor = paint.fillColor

        strokeShader = paint.strokeShader
        strokeColor = paint.strokeColor

        fontStyle = paint.fontStyle
        fontWeight = paint.fontWeight
        fontFamily = paint.fontFamily
        currentFont = paint.currentFont
        baseline = paint.baseline
        globalAlpha = paint.globalAlpha
    }

    override fun reset() {
        super.reset()
        isAntiAlias = true
        strokeWidth = DEFAULT_STROKE_WIDTH

        fillShader = null
        fillColor = Color.BLACK
        globalAlpha = 255

        strokeShader = null
        strokeColor = Color.BLACK

        fontStyle = "normal"
        fontWeight = "normal"
        fontFamily = "sans-serif"
        currentFont = Typeface.DEFAULT
        baseline = "normal"
    }

    override fun set(paint: Paint?) {
        super.set(paint)
        // When a plain Paint is passed, only the base state is copied and the canvas fields keep
        // their current values.
        if (paint == null || paint !is MyPaint) {
            return
        }

        this.fillShader = paint.fillShader
        this.fillColor = paint.fillColor

        this.strokeShader = paint.strokeShader
        this.strokeColor = paint.strokeColor

        globalAlpha = paint.globalAlpha

        this.fontStyle = paint.fontStyle
        this.fontWeight = paint.fontWeight
        this.fontFamily = paint.fontFamily
        this.currentFont = paint.currentFont
        this.baseline = paint.baseline
    }

    /**
     * Choosing a color drops any shader so the color takes effect. Setting a shader leaves the
     * stored color unchanged.
     */
    fun setFillStyle(color: Int) {
        fillShader = null
        fillColor = color
    }

    fun setStrokeStyle(color: Int) {
        strokeShader = null
        strokeColor = color
    }

    fun setFillStyle(shader: Shader) {
        fillShader = shader
    }

    fun setStrokeStyle(shader: Shader) {
        strokeShader = shader
    }

    /**
     * Each font setter rebuilds currentFont at once. The new font reaches the Paint's typeface
     * only on the next toFillPaint or toStrokePaint call.
     */
    fun setFontStyle(str: String) {
        fontStyle = str
        currentFont = makeFont()
    }

    fun setFontWeight(str: String) {
        fontWeight = str
        currentFont = makeFont()
    }

    fun setFontFamily(str: String) {
        fontFamily = str
        currentFont = makeFont()
    }

    fun setGlobalAlpha(alpha: Int) {
        globalAlpha = alpha
    }

    fun setTextBaseline(str: String) {
        baseline = str
    }

    /**
     * Loads the stroke settings into this same object and returns it, not a copy. Alpha is set
     * after color because setting color also replaces alpha. With a shader only globalAlpha
     * applies; otherwise, for example, a color alpha of 128 with a globalAlpha of 128 gives 64.
     */
    fun toStrokePaint(): MyPaint {
        style = Style.STROKE
        color = strokeColor
        shader = strokeShader
        typeface = currentFont
        alpha = if (strokeShader != null) globalAlpha else alphaOf(strokeColor)
        return this
    }

    fun toFillPaint(): MyPaint {
        style = Style.FILL
        color = fillColor
        shader = fillShader
        typeface = currentFont
        alpha = if (fillShader != null) globalAlpha else alphaOf(fillColor)
        return this
    }

    /**
     * Clears the shader and applies globalAlpha directly. Color and typeface stay as the last
     * toFillPaint or toStrokePaint left them.
     */
    fun toImagePaint(): MyPaint {
        style = Style.FILL_AND_STROKE
        shader = null
        alpha = globalAlpha
        return this
    }

    fun getTextBaselineYOf(pointY: Float): Float {
        FLog.d(
            TAG,
            "getTextBaselineYOf(leading=${fontMetrics.leading}, top=${fontMetrics.top}, " +
                    "ascent=${fontMetrics.ascent}, descent=${fontMetrics.descent}, bottom=${fontMetrics.bottom}) "
        )
        // Moves the given y to the baseline drawText expects. Ascent is negative, so "top" and
        // "hanging" shift the point down by the ascent. "middle" shifts by half of ascent plus
        // descent: ascent -30 and descent 8 give y + 11.
        return when (baseline) {
            "top" -> pointY - fontMetrics.ascent
            "bottom" -> pointY - fontMetrics.descent
            "middle" -> pointY - (fontMetrics.ascent + fontMetrics.descent) / 2
            "alphabetic" -> pointY
            "hanging" -> pointY - fontMetrics.ascent
            "ideographic" -> pointY - fontMetrics.descent
            else -> pointY//normal
        }
    }

    private fun alphaOf(color: Int): Int {
        // Scales the color's own alpha by globalAlpha, then clamps the result to 0..255 so an
        // out-of-range globalAlpha still yields a valid alpha.
        return min(255, max(0, (globalAlpha / 255f * Color.alpha(color)).roundToInt()))
    }

    private fun makeFont(): Typeface {
        // Only the exact string "bold" counts as bold; any other weight gives a normal face.
        val bold = { fontWeight == "bold" }
        // Unknown families fall back to sans-serif.
        val font: Typeface = when (fontFamily) {
            "monospace" -> Typeface.MONOSPACE
            "sans-serif" -> Typeface.SANS_SERIF
            "serif" -> Typeface.SERIF
            else -> Typeface.SANS_SERIF
        }
        // Any style other than "italic" gives an upright face, bold or normal.
        return when (fontStyle) {
            "italic" -> Typeface.create(
                font,
                when {
                    bold() -> Typeface.BOLD_ITALIC
                    else -> Typeface.ITALIC
                }
            )
            else -> Typeface.create(font, Typeface.BOLD.takeIf { bold() } ?: Typeface.NORMAL)
        }
    }
}
