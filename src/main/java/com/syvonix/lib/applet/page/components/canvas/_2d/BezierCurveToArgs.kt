/*
 * Turns a bezierCurveTo JSON parameter array into a BezierCurveTo record when invoked.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.BezierCurveTo

import org.json.JSONArray

/**
 * BezierCurveTo参数
 */
internal class BezierCurveToArgs(private val data: JSONArray) : () -> BezierCurveTo {

    override fun invoke(): BezierCurveTo {
        // Indices 0 to 5 are cp1x, cp1y, cp2x, cp2y, x, y; optDouble gives NaN for a missing or
        // non-numeric entry.
        val cp1x = data.optDouble(0).toFloat()
        val cp1y = data.optDouble(1).toFloat()
        val cp2x = data.optDouble(2).toFloat()
        val cp2y = data.optDouble(3).toFloat()
        val x = data.optDouble(4).toFloat()
        val y = data.optDouble(5).toFloat()
        return BezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y)
    }
}
