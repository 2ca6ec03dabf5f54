/*
 * Turns a text-align command into a draw step. The builder reads the alignment name, and onDraw
 * maps it to a Paint.Align. Names missing from TEXT_ALIGNS are ignored.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import android.graphics.Paint

import org.json.JSONArray

internal class TextAlignStepFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {
    override fun invoke(operation: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            data.optString(0)
        }.onDraw { _, paint, textAlign ->
            if (textAlign in Canvas2DContext.TEXT_ALIGNS) {
                // "start" and "end" have no Paint.Align counterpart; map them to LEFT and RIGHT
                val align = when (textAlign) {
                    "start" -> "left"
                    "end" -> "right"
                    else -> textAlign
                }
                // For example, "center" becomes CENTER, and "start" becomes "left" and then LEFT.
                paint.textAlign = Paint.Align.valueOf(align.uppercase())
            }
        }.createStep(canvas2DContext)
    }
}
