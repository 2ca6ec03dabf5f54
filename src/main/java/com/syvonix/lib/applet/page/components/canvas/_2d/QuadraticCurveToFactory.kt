/*
 * Builds the quadraticCurveTo draw step through the context from a QuadraticCurveToArgs over the
 * params and QuadraticCurveToDraw.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class QuadraticCurveToFactory(private val context: Canvas2DContext) :
    (String, JSONArray) -> DrawStep {

    override fun invoke(action: String, params: JSONArray): DrawStep {
        return context.thePath(QuadraticCurveToArgs(params), QuadraticCurveToDraw)
    }

}
