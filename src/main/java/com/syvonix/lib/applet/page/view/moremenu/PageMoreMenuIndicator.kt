/*
 * Draws a horizontal row of page dots, one per page, centred in the view, with the dot at
 * pageIndex painted in the selected colour and the rest in the unselected colour. Dot size,
 * spacing and both colours come from XML attributes once, at construction, and the two Paint
 * objects keep those colours. Setting pageCount or pageIndex redraws the view, and onMeasure makes
 * the view exactly one dot tall.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.syvonix.lib.applet.R

class PageMoreMenuIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    companion object {
        const val DOT_RADIUS_DEFAULT = 30f
        const val DOT_SPACE_DEFAULT = 30f
        const val DOT_SELECT_COLOR_DEFAULT = 0xFF0000FF.toInt()
        const val DOT_UNSELECT_COLOR_DEFAULT = 0xFF888888.toInt()
    }

    /**
     * Changing the count only invalidates; onMeasure's height does not depend on it, so no
     * relayout is needed.
     */
    var pageCount: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * No range check: an index outside 0 until pageCount leaves every dot unselected.
     */
    var pageIndex: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    private var dotRadius = DOT_RADIUS_DEFAULT
    private var dotSpace = DOT_SPACE_DEFAULT

    private var selectColor = DOT_SELECT_COLOR_DEFAULT
    private var unselectColor = DOT_UNSELECT_COLOR_DEFAULT

    private val selectPaint = Paint()
    private val unselectPaint = Paint()

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.PageMoreMenuIndicator)
        // The radius falls back to 12 px when the attribute is absent, while the other three
        // values fall back to their field initial values.
        dotRadius = ta.getDimension(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_radius, 12f)
        dotSpace = ta.getDimension(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_space, dotSpace)
        selectColor = ta.getColor(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_select_color, selectColor)
        unselectColor = ta.getColor(R.styleable.PageMoreMenuIndicator_fin_page_more_menu_indicator_dot_unselect_color, unselectColor)
        ta.recycle()
        selectPaint.color = selectColor
        unselectPaint.color = unselectColor
    }

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        // A single page, or none, draws no dots at all.
        if (pageCount < 2) {
            return
        }
        val dotSize = dotRadius * 2
        val totalSize = pageCount * dotSize + (pageCount - 1) * dotSpace
        // Left edge of the first dot, chosen so the row is centred. For example, 3 pages with
        // radius 12 and space 30 give dotSize 24 and totalSize 3*24 + 2*30 = 132, so in a 300 px
        // wide view the dots start at 84, 138 and 192.
        var l = (width - totalSize) / 2f
        val t = height / 2f - dotRadius
        val b = height / 2f + dotRadius
        (0 until pageCount).forEach {
            canvas.drawOval(l, t, l + dotSize, b, if (it == pageIndex) selectPaint else unselectPaint)
            l += dotSize + dotSpace
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored and the view is always one dot diameter tall, for example 24
        // px for radius 12; the width takes whatever size the parent offers.
        val height = (2 * dotRadius).toInt()
        setMeasuredDimension(width, height)
    }

}
