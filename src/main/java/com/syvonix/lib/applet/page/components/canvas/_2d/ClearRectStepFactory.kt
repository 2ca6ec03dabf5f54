/*
 * Turns a clear-rectangle call into a draw step by wrapping its raw JSON arguments in a
 * ClearRectAction and registering that step with the shared canvas2D.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class ClearRectStepFactory(private val factory: CanvasFactoryMapInitializer) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, args: JSONArray): DrawStep {
        return factory.canvas2D.newStep(ClearRectAction(args))
    }

}
