package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ParseResult
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.TextPosition
import com.syvonix.lib.applet.modules.ext.AppletUrlUtils
import com.syvonix.lib.applet.modules.ext.NumberUtils
import org.json.JSONArray

internal object TextPositionParser {

    /**
     * Entries are text, x, y; absent or non-numeric x and y reach checkNumber as NaN.
     */
    fun parseTextPosition(array: JSONArray): ParseResult<TextPosition> {
        return ParseResult.success(
            TextPosition(
                AppletUrlUtils.nullToEmpty(array.optString(0)),
                NumberUtils.checkNumber(array.optDouble(1).toFloat()),
                NumberUtils.checkNumber(array.optDouble(2).toFloat())
            )
        )
    }

}
