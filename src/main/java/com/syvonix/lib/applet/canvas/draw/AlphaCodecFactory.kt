/*
 * Zero-argument function that builds a new AlphaCodec on every call.
 */
package com.syvonix.lib.applet.canvas.draw

internal object AlphaCodecFactory : () -> AlphaCodec {

    override fun invoke(): AlphaCodec {
        return AlphaCodec()
    }

}
