/*
 * Builds the arcTo draw step: the context pairs a provider over the raw JSON params with
 * ArcToDraw.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class ArcToFactory(private val context: Canvas2DContext) :
    (String, JSONArray) -> DrawStep {

    override fun invoke(action: String, params: JSONArray): DrawStep {
        return context.thePath(ArcToProvider(params), ArcToDraw)
    }

}
