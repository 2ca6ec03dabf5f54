/*
 * Builds the lineWidth step. It reads the first argument once and sets strokeWidth on every
 * replay; the canvas is scaled, so width 2 at density 3 strokes 6 pixels.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class LineWidthStepFactory(private val outer: PaintFactoryMapLambda) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(type: String, arr: JSONArray): DrawStep {
        return CreateExtraAction
            .builder { arr.optDouble(0).toFloat() }
            .onDraw { canvas, paint, lineWidth -> paint.strokeWidth = lineWidth }
            .createStep(outer.outer)
    }
}
