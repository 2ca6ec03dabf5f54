/*
 * Reads five numbers from a JSON array into arcTo values, in the order x1, y1, x2, y2 and then
 * radius.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal object QuintetParser : (JSONArray) -> ParseResult<CanvasOperations.QuintetValues> {

    override fun invoke(array: JSONArray): ParseResult<CanvasOperations.QuintetValues> {
        // Each missing or non-numeric entry falls back to 0, so an empty array yields all zeros,
        // including a zero radius.
        return ParseResult.of(
            CanvasOperations.QuintetValues(
                array.optDouble(0, 0.0).toFloat(),
                array.optDouble(1, 0.0).toFloat(),
                array.optDouble(2, 0.0).toFloat(),
                array.optDouble(3, 0.0).toFloat(),
                array.optDouble(4, 0.0).toFloat(),
            )
        )
    }
}
