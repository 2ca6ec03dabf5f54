/*
 * Reads x, y, width and height, in that order, from a JSON array of four numbers into rect values.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal object RectParser : (JSONArray) -> ParseResult<CanvasOperations.RectValues> {

    override fun invoke(array: JSONArray): ParseResult<CanvasOperations.RectValues> {
        // Absent or non-numeric entries become 0, so an empty array gives a zero-size rectangle at
        // the origin.
        return ParseResult.of(
            CanvasOperations.RectValues(
                array.optDouble(0, 0.0).toFloat(),
                array.optDouble(1, 0.0).toFloat(),
                array.optDouble(2, 0.0).toFloat(),
                array.optDouble(3, 0.0).toFloat()
            )
        )
    }
}
