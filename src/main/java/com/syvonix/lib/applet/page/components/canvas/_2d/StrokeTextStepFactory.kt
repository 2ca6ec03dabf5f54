/*
 * Creates a stroke-text step by pairing StrokeTextProvider, which parses the arguments, with
 * StrokeTextDrawer, which outlines the text, through the CreateExtraAction builder, and registers
 * the step on canvas2D.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class StrokeTextStepFactory(private val factory: CanvasFactoryMapInitializer) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, args: JSONArray): DrawStep =
        Canvas2DContext.CreateExtraAction.builder(StrokeTextProvider(args))
            .onDraw(StrokeTextDrawer)
            .createStep(factory.canvas2D)
}
