package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.UUID

class BitmapBuffer(override val bitmap: Bitmap) : BitmapSource {

    private val id: String = UUID.randomUUID().toString()

    /**
     * Pixels are copied once, on first read of data; later bitmap changes are not seen.
     */
    private val pixelData by lazy {
        ByteBuffer.allocateDirect(bitmap.byteCount).apply {
            bitmap.copyPixelsToBuffer(this)
            // The copy leaves the position at the end; rewound, a reader sees the pixels.
            rewind()
        }
    }

    val data: ByteBuffer
        get() = pixelData

}
