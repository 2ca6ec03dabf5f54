/*
 * Zero-argument function returning a new ImageDataCodec on every call.
 */
package com.syvonix.lib.applet.canvas.draw

internal object ImageDataCodecFactory : () -> ImageDataCodec {

    override fun invoke(): ImageDataCodec {
        return ImageDataCodec()
    }

}
