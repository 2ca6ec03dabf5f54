/*
 * Builds the bezierCurveTo draw step by handing the context a BezierCurveToArgs over the params
 * together with BezierCurveToDraw.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class BezierCurveToFactory(private val context: Canvas2DContext) :
    (String, JSONArray) -> DrawStep {

    override fun invoke(action: String, params: JSONArray): DrawStep {
        return context.thePath(BezierCurveToArgs(params), BezierCurveToDraw)
    }

}
