/*
 * Builds argument-less codecs from a consumer of context and Unit, a signature that matches
 * ResetPathApplier.apply and RestoreStateApplier.apply; every invoke returns a new anonymous codec
 * that forwards apply to that consumer.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.OperationCodec
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.ParseResult
import org.json.JSONArray

internal class ConsumerCodecFactory(
    private val consumer: (CanvasContext, Unit) -> Unit
) : () -> OperationCodec<Unit> {

    override fun invoke(): OperationCodec<Unit> {
        return object : OperationCodec<Unit> {
            override fun apply(context: CanvasContext, value: Unit) {
                consumer.invoke(context, value)
            }

            /**
             * The operation takes no arguments, so the array is ignored and parsing always
             * succeeds with Unit.
             */
            override fun parse(array: JSONArray): ParseResult<Unit> {
                return ParseResult.success(Unit)
            }

        }
    }

}
