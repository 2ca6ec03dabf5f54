/*
 * Parses a text and its x, y position from a JSON array into a TextPosition, always reporting
 * success.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ParseResult
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.TextPosition
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import org.json.JSONArray

internal object TextPositionParser {

    fun parseTextPosition(array: JSONArray): ParseResult<TextPosition> {
        return ParseResult.success(
            TextPosition(
                array.optString(0).nullToEmpty(),
                array.optDouble(1).orDefault(0).toFloat(),
                array.optDouble(2).orDefault(0).toFloat()
            )
        )
    }

}
