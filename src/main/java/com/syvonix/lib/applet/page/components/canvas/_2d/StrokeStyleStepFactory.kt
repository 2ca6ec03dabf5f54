/*
 * Turns a stroke-style command into a draw step. Style.create parses the arguments into a Style,
 * onDraw applies it as the paint's stroke with the canvas context, and onRecycle hands the same
 * Style to its recycle method.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style

import org.json.JSONArray

internal class StrokeStyleStepFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {
    override fun invoke(operation: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            Style.create(canvas2DContext, data)
        }.onDraw { _, paint, style ->
            style.setStrokeStyle(canvas2DContext.context, paint)
        }.onRecycle {
            // The Style is built by this step, so its recycle call is attached here too.
            it.recycle()
        }.createStep(canvas2DContext)
    }
}
