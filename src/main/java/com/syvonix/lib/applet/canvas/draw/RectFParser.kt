/*
 * Parses x, y, width and height into a RectF, which stores corners.
 */
package com.syvonix.lib.applet.canvas.draw

import android.graphics.RectF
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ParseResult
import org.json.JSONArray

internal object RectFParser {
    fun parseRectF(array: JSONArray): ParseResult<RectF> {
        val x = array.optDouble(0, 0.0).toFloat()
        val y = array.optDouble(1, 0.0).toFloat()
        val w = array.optDouble(2, 0.0).toFloat()
        val h = array.optDouble(3, 0.0).toFloat()
        // Width and height become the right and bottom edges, so [10, 20, 30, 40] gives RectF(10,
        // 20, 40, 60); missing values count as 0.
        return ParseResult.success(RectF(x, y, x + w, y + h))
    }
}
