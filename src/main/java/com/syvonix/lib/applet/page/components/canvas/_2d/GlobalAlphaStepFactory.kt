/*
 * Converts the first argument from a 0–1 fraction to an integer alpha when the step is built, then
 * hands it to the paint's setGlobalAlpha when drawing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class GlobalAlphaStepFactory(private val outer: PaintFactoryMapLambda) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(type: String, arr: JSONArray): DrawStep {
        // For example, 0.5 becomes (0.5 * 255).toInt() = 127 because the fraction is truncated; a
        // missing argument makes optDouble return NaN, which toInt turns into 0.
        return CreateExtraAction
            .builder { (arr.optDouble(0) * 255).toInt() }
            .onDraw { canvas, paint, globalAlpha -> paint.setGlobalAlpha(globalAlpha) }
            .createStep(outer.outer)
    }
}
