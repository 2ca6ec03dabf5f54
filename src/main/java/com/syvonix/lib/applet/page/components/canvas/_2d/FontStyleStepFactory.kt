/*
 * Builds the fontStyle step. It reads the first argument once as a string and passes it to the
 * paint's setFontStyle on every replay, before later text steps draw.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class FontStyleStepFactory(private val outer: PaintFactoryMapLambda) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(type: String, arr: JSONArray): DrawStep {
        return CreateExtraAction
            .builder { arr.optString(0) }
            .onDraw { canvas, paint, fontStyle -> paint.setFontStyle(fontStyle) }
            .createStep(outer.outer)
    }
}
