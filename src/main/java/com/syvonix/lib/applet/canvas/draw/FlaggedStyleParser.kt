/*
 * Turns a JSON array into the arc values FlaggedStyleApplier takes: indexes 0 to 4 are numbers
 * narrowed to Float, and index 5 is the anticlockwise flag.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal object FlaggedStyleParser : (JSONArray) -> ParseResult<CanvasOperations.FlaggedStyle> {

    override fun invoke(array: JSONArray): ParseResult<CanvasOperations.FlaggedStyle> {
        // A missing or non-numeric number becomes 0, and a missing flag becomes false, so an empty
        // array gives a clockwise zero-radius arc at the origin.
        return ParseResult.of(
            CanvasOperations.FlaggedStyle(
                array.optDouble(0, 0.0).toFloat(),
                array.optDouble(1, 0.0).toFloat(),
                array.optDouble(2, 0.0).toFloat(),
                array.optDouble(3, 0.0).toFloat(),
                array.optDouble(4, 0.0).toFloat(),
                array.optBoolean(5)
            )
        )
    }
}
