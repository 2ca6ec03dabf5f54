/*
 * Draws a window of rows centered on the selected index, with optional dividers around the middle
 * row. Each row is the text size plus the line spacing tall, the text can shrink to fit the width,
 * and in curved mode it gets smaller away from the center. Touch moves add up a pixel offset, and
 * each full row height dragged becomes one selection step. Lifting the finger drops the leftover
 * offset. Every selection change goes through setSelectedPosition, which clamps to the data and to
 * an optional selectable range and then tells the listener.
 */
package com.syvonix.lib.applet.externallib.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.externallib.wheel.adapter.ArrayWheelAdapter
import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter
import com.syvonix.lib.applet.externallib.wheel.listener.OnItemSelectedListener

/**
 * A vertical wheel of items: the selected one sits in the middle between two dividers, a drag
 * moves the selection item by item, and each change is told to [onItemSelectedListener].
 */
class WheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class OutOfRangeMode { CANT_SCROLL }

    /**
     * setData passes a copy made by toList, so later changes to the caller's list do not reach the
     * wheel.
     */
    val adapter = ArrayWheelAdapter<Any?>(null)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var textSizePx = sp(16f)
    private var lineSpacingPx = dp(10f)
    private var dividerHeightPx = dp(1f)
    private var visibleItems = 5
    private var showDivider = false
    private var autoFitTextSize = false
    private var curved = false
    private var selectedTextColor = Color.BLACK
    private var normalTextColor = Color.GRAY
    private var dividerColor = Color.LTGRAY
    /**
     * A value of -1 means no range. setSelectedPosition applies the range only when selectableMin
     * is 0 or more.
     */
    private var selectableMin = -1
    private var selectableMax = -1
    private var dragOffset = 0f
    private var lastY = 0f

    var selectedPosition = 0
        private set
    var onItemSelectedListener: OnItemSelectedListener? = null

    val selectedItem: Any?
        get() = adapter.getItem(selectedPosition)

    fun setData(data: List<*>) {
        adapter.setDataList(data.toList())
        // Clamps the old index to the new data without telling the listener. For example, index 7
        // with 3 new items becomes 2, and with no items it becomes 0.
        selectedPosition = selectedPosition.coerceIn(0, maxOf(0, adapter.getItemCount() - 1))
        requestLayout()
        invalidate()
    }

    fun getItemCount(): Int = adapter.getItemCount()

    /** Selects [position] (kept inside the data and the selectable range) and tells the listener. */
    @JvmOverloads
    fun setSelectedPosition(position: Int, isSmoothScroll: Boolean = false, smoothDuration: Int = 0) {
        val count = adapter.getItemCount()
        // On an empty wheel nothing changes and no callback fires. LinkagePickerView relies on
        // this silence for empty wheels.
        if (count == 0) return
        var target = position.coerceIn(0, count - 1)
        // For example, with 10 items, a range of 2..5 and position 8, the target is 8 after the
        // first clamp and 5 after this one. maxOf keeps a reversed range such as 4..1 pinned at 4.
        if (selectableMin >= 0) target = target.coerceIn(selectableMin, maxOf(selectableMin, selectableMax))
        selectedPosition = target.coerceIn(0, count - 1)
        invalidate()
        // This fires even when the position did not change.
        onItemSelectedListener?.onItemSelected(this, adapter, selectedPosition)
    }

    /** Keeps the selection inside [min]..[max]; the wheel can't be moved past them. */
    fun setSelectableRange(min: Int, max: Int, mode: OutOfRangeMode) {
        selectableMin = min
        selectableMax = max
        // Only a selection outside the new range is clamped again, and that also fires the
        // listener.
        if (selectedPosition < min || selectedPosition > max) setSelectedPosition(selectedPosition)
    }

    fun setTextFormatter(formatter: TextFormatter<*>?) {
        adapter.setLabelProvider(formatter)
        invalidate()
    }

    fun getItemText(position: Int): String = adapter.getItemText(position)

    fun setAutoFitTextSize(autoFit: Boolean) { autoFitTextSize = autoFit; invalidate() }
    fun setCurved(isCurved: Boolean) { curved = isCurved; invalidate() }
    fun setTextSize(sizeSp: Float) { textSizePx = sp(sizeSp); requestLayout() }
    fun setLineSpacing(spacingDp: Float) { lineSpacingPx = dp(spacingDp); requestLayout() }
    fun setVisibleItems(count: Int) { visibleItems = count; requestLayout() }
    fun setShowDivider(show: Boolean) { showDivider = show; invalidate() }
    fun setDividerHeight(heightDp: Float) { dividerHeightPx = dp(heightDp); invalidate() }
    fun setSelectedTextColorRes(colorRes: Int) { selectedTextColor = ContextCompat.getColor(context, colorRes); invalidate() }
    fun setNormalTextColorRes(colorRes: Int) = setNormalTextColor(ContextCompat.getColor(context, colorRes))
    fun setNormalTextColor(color: Int) { normalTextColor = color; invalidate() }
    fun setDividerColorRes(colorRes: Int) { dividerColor = ContextCompat.getColor(context, colorRes); invalidate() }

    private val itemHeight: Float
        get() = textSizePx + lineSpacingPx

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 with font scale 1, 16 sp plus 10 dp is 32 + 20 = 52 px per row. Five rows
        // then give 260 px plus padding.
        val height = (itemHeight * visibleItems).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        // Integer division: 5 visible items gives half 2, so offsets -2..2 are drawn. Setting 4
        // also gives half 2, which draws 5 rows.
        val half = visibleItems / 2
        for (offset in -half..half) {
            val position = selectedPosition + offset
            if (position < 0 || position >= adapter.getItemCount()) continue
            val text = adapter.getItemText(position)
            val y = centerY + offset * itemHeight + dragOffset
            paint.color = if (offset == 0) selectedTextColor else normalTextColor
            // In curved mode, rows at offsets 0, 1 and 2 are drawn at 1.0, 0.9 and 0.8 of the
            // fitted size.
            paint.textSize = fitTextSize(text) * if (curved) 1f - 0.1f * Math.abs(offset) else 1f
            // Shifting by half of (descent + ascent) centers the glyphs vertically on y rather
            // than sitting them on a baseline.
            canvas.drawText(text, width / 2f, y - (paint.descent() + paint.ascent()) / 2, paint)
        }
        if (showDivider) {
            paint.color = dividerColor
            // Both dividers lie inside the middle row, one along its top edge and one along its
            // bottom edge.
            val top = centerY - itemHeight / 2
            canvas.drawRect(0f, top, width.toFloat(), top + dividerHeightPx, paint)
            canvas.drawRect(0f, top + itemHeight - dividerHeightPx, width.toFloat(), top + itemHeight, paint)
        }
    }

    private fun fitTextSize(text: String): Float {
        paint.textSize = textSizePx
        // Before layout the width is 0, so no fitting is done. This method also leaves
        // paint.textSize changed as a side effect, which onDraw then overwrites.
        if (!autoFitTextSize || width == 0) return textSizePx
        var size = textSizePx
        // Shrinks 1 px at a time until the text fits the width or the size reaches 1 px.
        while (size > 1f && paint.measureText(text) > width) {
            size -= 1f
            paint.textSize = size
        }
        return size
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = event.y
            MotionEvent.ACTION_MOVE -> {
                dragOffset += event.y - lastY
                lastY = event.y
                // For example, with an item height of 52 and an upward drag of 60, the offset is
                // -60 and steps is 1. The offset becomes -8 and the selection moves down one item.
                // toInt truncates toward zero, so only whole rows count.
                val steps = (-dragOffset / itemHeight).toInt()
                if (steps != 0) {
                    // The offset is reduced even when clamping holds the selection at an end, so
                    // dragging past an end never builds up more than one row of offset.
                    dragOffset += steps * itemHeight
                    setSelectedPosition(selectedPosition + steps)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragOffset = 0f
                invalidate()
            }
        }
        // Claiming every event keeps MOVE and UP events coming after DOWN.
        return true
    }

    private fun sp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

    private fun dp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
}
