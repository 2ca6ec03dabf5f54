/*
 * Reads the first element as a float; a missing or non-numeric element gives 0 instead of failing.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ParseResult
import org.json.JSONArray

internal object FloatParser {
    fun parseFloat(array: JSONArray): ParseResult<Float> {
        return ParseResult.success(array.optDouble(0, 0.0).toFloat())
    }
}
