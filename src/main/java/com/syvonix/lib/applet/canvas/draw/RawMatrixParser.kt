/*
 * Reads six transform values from a JSON array with identity defaults, without the zero-scale
 * correction that MatrixParser applies.
 */
package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal object RawMatrixParser : (JSONArray) -> ParseResult<FloatArray> {

    override fun invoke(array: JSONArray): ParseResult<FloatArray> {
        // Indexes 0 and 3 default to 1 and the rest to 0, so an empty array gives [1, 0, 0, 1, 0,
        // 0]; zeros that are present pass through as they are.
        return ParseResult.of(
            floatArrayOf(
                array.optDouble(0, 1.0).toFloat(),
                array.optDouble(1, 0.0).toFloat(),
                array.optDouble(2, 0.0).toFloat(),
                array.optDouble(3, 1.0).toFloat(),
                array.optDouble(4, 0.0).toFloat(),
                array.optDouble(5, 0.0).toFloat()
            )
        )
    }
}
