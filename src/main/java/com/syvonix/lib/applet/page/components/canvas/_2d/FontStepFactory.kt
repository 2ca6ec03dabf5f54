/*
 * Builds the draw step for a font command: the builder lambda parses a pixel size from the first
 * argument, and the draw callback copies it into the paint's textSize.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

// font
class FontStepFactory(private val outer: PaintFactoryMapLambda) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(type: String, arr: JSONArray): DrawStep {
        return CreateExtraAction
            .builder {
                val fontValue = arr.optString(0, "")
                // Takes the last space-separated token matching digits plus px, so "bold 12px 20px
                // serif" gives 20f; a decimal size or no match yields -1f, which the draw callback
                // skips, leaving textSize unchanged.
                val fontSize = fontValue.trim().split(" ").filter { it.isNotEmpty() }.findLast {
                    it.matches("\\d+px".toRegex())
                }?.replace("px", "", true)?.toFloat() ?: -1f
                fontSize
            }
            .onDraw { canvas, paint, fontSize -> if (fontSize > 0) paint.textSize = fontSize }
            .createStep(outer.outer)
    }
}
