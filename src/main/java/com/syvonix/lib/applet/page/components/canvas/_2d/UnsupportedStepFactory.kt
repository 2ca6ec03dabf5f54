/*
 * Turns a call into a draw step carrying an UnsupportedAction that holds the method name and raw
 * JSON arguments, and registers it through the shared canvas2D like the other factories here.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class UnsupportedStepFactory(private val factory: CanvasFactoryMapInitializer) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, args: JSONArray): DrawStep {
        return factory.canvas2D.newStep(Canvas2DContext.UnsupportedAction(method, args))
    }
}
