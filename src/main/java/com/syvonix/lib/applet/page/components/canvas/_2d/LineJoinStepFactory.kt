/*
 * Turns a line-join command into a draw step. The builder lambda reads the join name from the
 * first argument, and the onDraw callback sets it on the paint at draw time.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import android.graphics.Paint

import org.json.JSONArray

internal class LineJoinStepFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {
    override fun invoke(operation: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            data.optString(0)
        }.onDraw { _, paint, lineJoin ->
            if (lineJoin in Canvas2DContext.LINE_JOINS) {
                // Names outside LINE_JOINS leave the current join unchanged, and valueOf would
                // throw on an unknown name. For example, "round" becomes Paint.Join.ROUND.
                paint.strokeJoin = Paint.Join.valueOf(lineJoin.uppercase())
            }
        }.createStep(canvas2DContext)
    }
}
