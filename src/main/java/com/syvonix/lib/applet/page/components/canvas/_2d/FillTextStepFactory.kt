/*
 * Creates a fill-text step by pairing FillTextProvider, which parses the arguments, with
 * FillTextDrawer, which paints the text, through the CreateExtraAction builder, then registers the
 * step on the shared canvas2D.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class FillTextStepFactory(private val factory: CanvasFactoryMapInitializer) : Function2<String, JSONArray, DrawStep> {
    override fun invoke(method: String, args: JSONArray): DrawStep =
        Canvas2DContext.CreateExtraAction.builder(FillTextProvider(args))
            .onDraw(FillTextDrawer)
            .createStep(factory.canvas2D)
}
