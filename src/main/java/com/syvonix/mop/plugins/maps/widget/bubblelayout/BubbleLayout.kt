/*
 * Paints a callout behind its children: a filled rounded box, outlined when the stroke width is
 * positive, with an arrow centred below it. Setters store sizes and colours and redraw. Changing
 * the stroke width or the arrow height also resets the padding, so children stay inside the box.
 */
package com.syvonix.mop.plugins.maps.widget.bubblelayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A marker's callout bubble: a rounded box with a border and an arrow at the bottom centre that
 * points at the marker. The content sits inside the box, above the arrow.
 */
class BubbleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var bubbleColor = Color.WHITE
    private var strokeColor = Color.TRANSPARENT
    private var strokeWidth = 0f
    private var cornerRadius = 0f
    private var arrowWidth = 0f
    private var arrowHeight = 0f

    init {
        // ViewGroups skip onDraw by default, so without this the bubble is never painted.
        setWillNotDraw(false)
    }

    fun setBubbleColor(color: Int) {
        bubbleColor = color
        invalidate()
    }

    fun setStrokeColor(color: Int) {
        strokeColor = color
        invalidate()
    }

    fun setStrokeWidth(width: Float) {
        strokeWidth = width
        updatePadding()
    }

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    fun getArrowWidth(): Float = arrowWidth

    fun setArrowWidth(width: Float) {
        arrowWidth = width
        invalidate()
    }

    fun setArrowHeight(height: Float) {
        arrowHeight = height
        updatePadding()
    }

    private fun updatePadding() {
        val s = strokeWidth.toInt()
        // Sizes are truncated to whole pixels: stroke 4 and arrow 10.6 give padding 4, 4, 4, 14.
        // This leaves the arrow strip below the content.
        setPadding(s, s, s, s + arrowHeight.toInt())
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val half = strokeWidth / 2
        // The half-stroke inset keeps the centred outline inside the view. At 200 by 100 with
        // stroke 4 and arrow 10, the box runs from 2,2 to 198,88 and the arrow tip sits at 100,98.
        val box = RectF(half, half, width - half, height - arrowHeight - half)
        path.reset()
        path.addRoundRect(box, cornerRadius, cornerRadius, Path.Direction.CW)
        val cx = width / 2f
        path.moveTo(cx - arrowWidth / 2, box.bottom)
        path.lineTo(cx, box.bottom + arrowHeight)
        path.lineTo(cx + arrowWidth / 2, box.bottom)
        path.close()
        paint.style = Paint.Style.FILL
        paint.color = bubbleColor
        canvas.drawPath(path, paint)
        if (strokeWidth > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = strokeColor
            canvas.drawPath(path, paint)
        }
        super.onDraw(canvas)
    }
}
