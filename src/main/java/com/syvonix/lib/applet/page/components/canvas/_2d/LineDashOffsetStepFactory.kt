/*
 * Marks a line-dash-offset command as unsupported by building a step around UnsupportedAction,
 * which keeps the command type and raw arguments and applies no paint setting.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.UnsupportedAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

class LineDashOffsetStepFactory(private val outer: PaintFactoryMapLambda) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(type: String, arr: JSONArray): DrawStep {
        return outer.outer.newStep(UnsupportedAction(type, arr))
    }
}
