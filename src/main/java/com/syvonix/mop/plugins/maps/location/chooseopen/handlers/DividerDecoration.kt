/*
 * Draws a thin divider over every visible item of a RecyclerView, along the item's top edge and
 * inset from both sides.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R

class DividerDecoration(private val recyclerView: RecyclerView) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply {
        strokeWidth = 0.5f
        isAntiAlias = true
        color = recyclerView.resources.getColor(R.color.fin_mop_plugins_color_divider)
    }
    /**
     * 16 dp in pixels, e.g. 48 px at density 3.
     */
    private val inset = recyclerView.resources.displayMetrics.density * 16
    override fun onDrawOver(canvas: Canvas, parent: RecyclerView) {
        if (parent != null) {
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                // Lines sit at each child's top, so the first visible item gets one too and the
                // last has none below it.
                canvas?.drawLine(child.left + inset, child.top.toFloat(), child.right - inset, child.top.toFloat(), paint)
            }
        }
    }
}
