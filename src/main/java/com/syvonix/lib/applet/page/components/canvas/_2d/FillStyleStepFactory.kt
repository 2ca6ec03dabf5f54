/*
 * Builds the fillStyle step: Style.create reads the argument array once, when the step is created.
 * Each replay applies that Style to the shared paint, and recycling the step calls the Style's
 * recycle, once at most.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style
import org.json.JSONArray

// fillStyle
class FillStyleStepFactory(private val outer: PaintFactoryMapLambda) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(type: String, arr: JSONArray): DrawStep {
        return CreateExtraAction
            .builder { Style.create(outer.outer, arr) }
            .onDraw { canvas, paint, fillStyle ->
                fillStyle.setFillStyle(outer.outer.context, paint)
            }
            .onRecycle { it.recycle() }
            .createStep(outer.outer)
    }
}
