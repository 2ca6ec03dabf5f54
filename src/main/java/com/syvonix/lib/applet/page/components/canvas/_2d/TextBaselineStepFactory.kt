/*
 * Turns a text-baseline command into a draw step that passes the first argument's string to the
 * paint's setTextBaseline when drawn.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class TextBaselineStepFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {
    override fun invoke(operation: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            data.optString(0)
        }.onDraw { _, paint, textBaseline ->
            paint.setTextBaseline(textBaseline)
        }.createStep(canvas2DContext)
    }
}
