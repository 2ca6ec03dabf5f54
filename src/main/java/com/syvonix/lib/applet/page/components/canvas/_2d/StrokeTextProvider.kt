/*
 * Parses a stroke-text call's JSON arguments, in the order text, x, y and an optional fourth
 * number, into a Canvas2DContext.Text.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.ext.orDefault

import java.util.Objects

import org.json.JSONArray

internal class StrokeTextProvider(private val args: JSONArray) : Function0<Canvas2DContext.Text> {

    override fun invoke(): Canvas2DContext.Text {
        // getString throws a JSONException when index 0 is absent. A missing x or y becomes NaN,
        // and the fourth value passes through orDefault with -1.
        return Canvas2DContext.Text(
            Objects.requireNonNull(args.getString(0)),
            args.optDouble(1).toFloat(),
            args.optDouble(2).toFloat(),
            args.optDouble(3).orDefault(-1f).toFloat()
        )
    }
}
