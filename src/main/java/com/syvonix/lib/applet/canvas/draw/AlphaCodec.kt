/*
 * Codec for the global alpha operation: parse reads the first array element and scales it, and
 * apply sets the result on the context.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.OperationCodec
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ParseResult
import org.json.JSONArray

internal class AlphaCodec : OperationCodec<Float> {

    // Alpha arrives in the 0..255 range and is scaled to 0..1
    override fun parse(array: JSONArray): ParseResult<Float> {
        // A missing first element gives NaN, which stays NaN; 128 becomes about 0.502.
        return ParseResult.success(array.optDouble(0).toFloat() / 255)
    }

    override fun apply(context: CanvasContext, value: Float) {
        context.setGlobalAlpha(value)
    }

}
