package com.syvonix.lib.applet.canvas.draw

import org.json.JSONArray

internal object MatrixParser : (JSONArray) -> ParseResult<FloatArray> {

    override fun invoke(array: JSONArray): ParseResult<FloatArray> {
        // Absent entries fall back to identity values: scales of 1, skews and offsets of 0.
        val m = floatArrayOf(
            array.optDouble(0, 1.0).toFloat(),
            array.optDouble(1, 0.0).toFloat(),
            array.optDouble(2, 0.0).toFloat(),
            array.optDouble(3, 1.0).toFloat(),
            array.optDouble(4, 0.0).toFloat(),
            array.optDouble(5, 0.0).toFloat()
        )
        // A zero scale whose paired skew is also zero would collapse all drawing, so such a 0 at index 0 or 3 becomes 1.
        if (m[0] == 0.0f && m[1] == 0.0f) m[0] = 1.0f
        if (m[3] == 0.0f && m[2] == 0.0f) m[3] = 1.0f
        return ParseResult.of(m)
    }
}
