package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import android.graphics.DashPathEffect

import org.json.JSONArray

internal class LineDashStepFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {
    override fun invoke(operation: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            // getJSONArray throws if the first element is missing or not an array, unlike the
            // lenient opt reads.
            val array = data.getJSONArray(0)
            val intervals = FloatArray(array.length()) {
                array.optDouble(it).toFloat()
            }
            // A missing or non-numeric phase reads as NaN.
            val phase = data.optDouble(1).toFloat()
            // An empty list means solid lines (no path effect); an odd one is repeated to an even
            // one, as [5] becomes [5, 5].
            if (intervals.isEmpty()) null else DashPathEffect(if (intervals.size % 2 == 0) intervals else intervals + intervals, phase)
        }.onDraw { _, paint, pathEffect ->
            paint.pathEffect = pathEffect
        }.createStep(canvas2DContext)
    }
}
