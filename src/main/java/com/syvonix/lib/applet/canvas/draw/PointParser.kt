/*
 * Parses an x, y pair from a JSON array into PointArgs.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ParseResult
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.PointArgs
import org.json.JSONArray

internal object PointParser {

    fun parsePoint(array: JSONArray): ParseResult<PointArgs> {
        // Fewer than two elements gives an empty result. Non-numeric entries become 0, so ["a", 3]
        // yields (0, 3).
        if (array.length() < 2) {
            return ParseResult.empty()
        }
        return ParseResult.success(
            PointArgs(
                array.optDouble(0, 0.0).toFloat(),
                array.optDouble(1, 0.0).toFloat()
            )
        )
    }

}
