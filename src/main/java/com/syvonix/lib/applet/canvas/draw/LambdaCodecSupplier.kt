/*
 * Builds a codec from a separate parser function and applier function, for example pairing
 * RectFParser.parseRectF with an applier. Each createCodec call returns a fresh anonymous codec.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.CodecSupplier
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.OperationCodec
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ParseResult
import org.json.JSONArray

internal class LambdaCodecSupplier(
    private val parser: (JSONArray) -> ParseResult<*>,
    private val applier: (CanvasContext, Any?) -> Unit
) : CodecSupplier {

    override fun createCodec(): OperationCodec<*> {
        return object : OperationCodec<Any?> {
            override fun parse(array: JSONArray): ParseResult<Any?> {
                // The cast is unchecked, so a parser and applier with mismatched value types only
                // show the mismatch once the applier uses the value.
                return this@LambdaCodecSupplier.parser.invoke(array) as ParseResult<Any?>
            }

            override fun apply(context: CanvasContext, value: Any?) {
                this@LambdaCodecSupplier.applier.invoke(context, value)
            }
        }
    }

}
