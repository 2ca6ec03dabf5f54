/*
 * Reads six numbers from a JSON array into Bezier values, in the order control point one, control
 * point two and then the end point.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal object SextetParser : (JSONArray) -> ParseResult<CanvasOperations.SextetValues> {

    override fun invoke(array: JSONArray): ParseResult<CanvasOperations.SextetValues> {
        // Missing or non-numeric entries default to 0, so [10, 20] gives control point one at (10,
        // 20) and puts the other two points at the origin.
        return ParseResult.of(
            CanvasOperations.SextetValues(
                array.optDouble(0, 0.0).toFloat(),
                array.optDouble(1, 0.0).toFloat(),
                array.optDouble(2, 0.0).toFloat(),
                array.optDouble(3, 0.0).toFloat(),
                array.optDouble(4, 0.0).toFloat(),
                array.optDouble(5, 0.0).toFloat()
            )
        )
    }
}
