/*
 * Turns a miter-limit command into a draw step. The builder reads the first argument as a float,
 * and onDraw writes it to the paint's strokeMiter.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class MiterLimitStepFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {
    override fun invoke(operation: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            data.optDouble(0).toFloat()
        }.onDraw { _, paint, miterLimit ->
            paint.strokeMiter = miterLimit
        }.createStep(canvas2DContext)
    }
}
