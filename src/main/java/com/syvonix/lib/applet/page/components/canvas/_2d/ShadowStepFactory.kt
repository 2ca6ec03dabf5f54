/*
 * Turns a shadow command laid out as [dx, dy, radius, [r, g, b, a]] into a draw step. The builder
 * packs the values into a ShadowLayer, and onDraw passes them to Paint.setShadowLayer.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import android.graphics.Color

import org.json.JSONArray

internal class ShadowStepFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {
    override fun invoke(operation: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            val dx = data.optDouble(0).toFloat()
            val dy = data.optDouble(1).toFloat()
            val radius = data.optDouble(2).toFloat()
            // Color is given as [r, g, b, a]
            val color = data.getJSONArray(3).let {
                val r = it.optInt(0)
                val g = it.optInt(1)
                val b = it.optInt(2)
                val a = it.optInt(3)
                // Color.argb takes alpha first, so the channels are reordered. For example, [255,
                // 0, 0, 128] gives half-transparent red; a missing channel reads as 0.
                Color.argb(a, r, g, b)
            }
            // The constructor order (radius, dx, dy) matches setShadowLayer's parameter order.
            Canvas2DContext.ShadowLayer(radius, dx, dy, color)
        }.onDraw { _, paint, shadowLayer ->
            paint.setShadowLayer(shadowLayer.radius, shadowLayer.dx, shadowLayer.dy, shadowLayer.shadowColor)
        }.createStep(canvas2DContext)
    }
}
