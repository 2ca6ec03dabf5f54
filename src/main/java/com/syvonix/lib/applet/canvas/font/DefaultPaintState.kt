/*
 * Keeps one mutable set of canvas drawing settings that the setters overwrite field by field.
 * fillPaint, strokePaint and imagePaint each build a fresh android Paint from those settings, so a
 * Paint reflects them as they stood when it was built. save pushes a copy of the settings and
 * restore pops one back, which undoes every change made between the two calls. The text helpers
 * read the same settings: adjustTextY converts the chosen baseline, and createPattern measures
 * with the fill paint.
 */
package com.syvonix.lib.applet.canvas.font

import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import java.util.Stack

/**
 * The paint state a Painter2D draws with: fill and stroke styles, line, text, shadow and alpha.
 * save and restore keep a stack of whole states.
 */
class DefaultPaintState : PaintState {

    /**
     * One full set of settings, with these defaults: opaque black fill and stroke, 10-unit
     * sans-serif text, full alpha, and a 1-unit mitered butt line with no dash and no shadow.
     */
    private class State {
        var fillStyle: PaintStyle = PaintStyle.ColorPaintStyle(0xFF000000.toInt())
        var strokeStyle: PaintStyle = PaintStyle.ColorPaintStyle(0xFF000000.toInt())
        var font = PaintState.Font(Typeface.SANS_SERIF, 10f)
        var textAlign = Paint.Align.LEFT
        var textBaseline = "alphabetic"
        var letterSpacing = 0f
        var direction = "inherit"
        var globalAlpha = 1f
        var lineWidth = 1f
        var lineCap = Paint.Cap.BUTT
        var lineJoin = Paint.Join.MITER
        var miterLimit = 10f
        var lineDash: PaintState.LineDash? = null
        var lineDashOffset = 0f
        var shadowBlur = 0f
        var shadowColor = 0
        var shadowDx = 0f
        var shadowDy = 0f

        /**
         * Copies field by field so that setters called after save change only the live state and
         * leave the pushed one alone; the style, font and dash objects themselves are shared, not
         * duplicated.
         */
        fun copy() = State().also {
            it.fillStyle = fillStyle; it.strokeStyle = strokeStyle; it.font = font
            it.textAlign = textAlign; it.textBaseline = textBaseline; it.letterSpacing = letterSpacing; it.direction = direction
            it.globalAlpha = globalAlpha; it.lineWidth = lineWidth; it.lineCap = lineCap
            it.lineJoin = lineJoin; it.miterLimit = miterLimit; it.lineDash = lineDash
            it.lineDashOffset = lineDashOffset; it.shadowBlur = shadowBlur; it.shadowColor = shadowColor
            it.shadowDx = shadowDx; it.shadowDy = shadowDy
        }
    }

    private var state = State()
    private val stack = Stack<State>()

    val font: PaintState.Font
        get() = state.font

    override fun setFont(font: PaintState.Font) {
        state.font = font
    }

    fun setTextBaseline(baseline: String) {
        state.textBaseline = baseline
    }

    override fun setDirection(direction: String) {
        state.direction = direction
    }

    /** 0 left, 1 center, 2 right (Paint.Align's order). */
    override fun setTextAlign(align: Int) {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        state.textAlign = Paint.Align.values()[align]
    }

    override fun setLetterSpacing(letterSpacing: Float) {
        state.letterSpacing = letterSpacing
    }

    override fun setFontFamily(font: String) {
        // Keeps the current style bits and text size, so changing the family after setting bold
        // stays bold.
        state.font = PaintState.Font(Typeface.create(font, state.font.typeface.style), state.font.textSize)
    }

    override fun setFontWeight(font: String) {
        val typeface = state.font.typeface
        // Only "bold" or a number of at least 600 counts as bold: "700" gives bold, while
        // "normal", "lighter" or "500" give normal, because a non-number counts as 400.
        val bold = font == "bold" || (font.toIntOrNull() ?: 400) >= 600
        // The italic bit of the current typeface is carried over, so a weight change keeps
        // italics.
        val style = (if (bold) Typeface.BOLD else Typeface.NORMAL) or (typeface.style and Typeface.ITALIC)
        state.font = PaintState.Font(Typeface.create(typeface, style), state.font.textSize)
    }

    override fun setGlobalAlpha(alpha: Float) {
        state.globalAlpha = alpha
    }

    override fun setLineWidth(lineWidth: Float) {
        state.lineWidth = lineWidth
    }

    override fun setLineCap(lineCap: String) {
        state.lineCap = when (lineCap) {
            "round" -> Paint.Cap.ROUND
            "square" -> Paint.Cap.SQUARE
            else -> Paint.Cap.BUTT
        }
    }

    override fun setLineJoin(lineJoin: String) {
        state.lineJoin = when (lineJoin) {
            "round" -> Paint.Join.ROUND
            "bevel" -> Paint.Join.BEVEL
            else -> Paint.Join.MITER
        }
    }

    override fun setMiterLimit(miterLimit: Float) {
        state.miterLimit = miterLimit
    }

    override fun setFillStyle(paintStyle: PaintStyle) {
        state.fillStyle = paintStyle
    }

    fun setStrokePaint(paintStyle: PaintStyle) {
        state.strokeStyle = paintStyle
    }

    override fun setLineDash(lineDash: PaintState.LineDash) {
        state.lineDash = lineDash
    }

    override fun setLineDashOffset(lineDashOffset: Float) {
        state.lineDashOffset = lineDashOffset
    }

    override fun setShadowBlur(shadowBlur: Float) {
        state.shadowBlur = shadowBlur
    }

    override fun setShadow(paintStyle: PaintStyle) {
        // A throwaway Paint receives the style, and only its resulting color is kept.
        state.shadowColor = Paint().also { paintStyle.apply(it) }.color
    }

    fun setShadowColor(color: Int) {
        state.shadowColor = color
    }

    fun setShadowOffset(dx: Float?, dy: Float?) {
        // A null axis leaves that offset as it was.
        dx?.let { state.shadowDx = it }
        dy?.let { state.shadowDy = it }
    }

    fun fillPaint(): Paint = basePaint(state.fillStyle).apply { style = Paint.Style.FILL }

    fun strokePaint(): Paint = basePaint(state.strokeStyle).apply {
        style = Paint.Style.STROKE
        strokeWidth = state.lineWidth
        strokeCap = state.lineCap
        strokeJoin = state.lineJoin
        strokeMiter = state.miterLimit
        // Dashing applies only when the interval array is not empty, and without it the stroke is
        // solid; the phase is lineDashOffset added to the dash's own phase.
        state.lineDash?.takeIf { it.intervals.isNotEmpty() }?.let { pathEffect = DashPathEffect(it.intervals, state.lineDashOffset + it.phase) }
    }

    fun imagePaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        // A global alpha of 0.5 gives 127, because toInt truncates 127.5.
        alpha = (state.globalAlpha * 255).toInt()
    }

    /** Moves y from the text baseline asked for to the alphabetic one, where android draws text. */
    fun adjustTextY(y: Float): Float {
        // Android's ascent is negative and its descent positive: with an ascent of -8 and a
        // descent of 2, "top" moves y down by 8, "middle" moves it down by 3 and "bottom" moves it
        // up by 2.
        val metrics = fillPaint().fontMetrics
        return when (state.textBaseline) {
            "top", "hanging" -> y - metrics.ascent
            "middle" -> y - (metrics.ascent + metrics.descent) / 2
            "bottom", "ideographic" -> y - metrics.descent
            else -> y
        }
    }

    /** Measures the text with the current font. */
    fun createPattern(text: String): TextMetrics {
        val paint = fillPaint()
        return TextMetrics(paint.measureText(text), paint)
    }

    fun save() {
        stack.push(state.copy())
    }

    fun restore() {
        // Restoring with nothing saved does nothing and keeps the current state.
        if (stack.isNotEmpty()) {
            state = stack.pop()
        }
    }

    fun reset() {
        stack.clear()
        state = State()
    }

    private fun basePaint(style: PaintStyle) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style.apply(this)
        // Scales whatever alpha the style set; for example, 255 at a global alpha of 0.4 becomes
        // 102.
        alpha = (alpha * state.globalAlpha).toInt()
        typeface = state.font.typeface
        textSize = state.font.textSize
        textAlign = state.textAlign
        letterSpacing = state.letterSpacing
        if (state.shadowColor != 0) {
            // setShadowLayer removes the shadow when the radius is 0, so a sharp offset shadow
            // uses the smallest positive blur instead; a shadow color of 0 means no shadow at all.
            val blur = if (state.shadowBlur == 0f && (state.shadowDx != 0f || state.shadowDy != 0f)) Float.MIN_VALUE else state.shadowBlur
            setShadowLayer(blur, state.shadowDx, state.shadowDy, state.shadowColor)
        }
    }
}
