/*
 * Reads the first JSON array entry as text, using optString's default when that entry is absent.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal object StringParser : (JSONArray) -> ParseResult<String> {

    override fun invoke(array: JSONArray): ParseResult<String> {
        return ParseResult.of(array.optString(0))
    }
}
