/*
 * Turns a quadraticCurveTo JSON parameter array into a QuadraticCurveTo record when invoked.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.QuadraticCurveTo

import org.json.JSONArray

/**
 * QuadraticCurveTo参数
 */
internal class QuadraticCurveToArgs(private val data: JSONArray) : () -> QuadraticCurveTo {

    override fun invoke(): QuadraticCurveTo {
        // Indices 0 to 3 are cpx, cpy, x, y; a missing or non-numeric entry becomes NaN.
        val cpx = data.optDouble(0).toFloat()
        val cpy = data.optDouble(1).toFloat()
        val x = data.optDouble(2).toFloat()
        val y = data.optDouble(3).toFloat()
        return QuadraticCurveTo(cpx, cpy, x, y)
    }
}
