/*
 * Wraps a codec-producing function as a CodecSupplier, so zero-argument factories such as
 * AlphaCodecFactory can serve as one; each createCodec call runs the function again.
 */
package com.syvonix.lib.applet.canvas.draw

import com.syvonix.lib.applet.canvas.draw.CanvasOperations.CodecSupplier
import com.syvonix.lib.applet.canvas.draw.CanvasOperations.OperationCodec

internal class CodecSupplierAdapter(
    private val supplier: () -> OperationCodec<*>
): CodecSupplier {

    override fun createCodec(): OperationCodec<*> {
        return supplier.invoke()
    }

}
