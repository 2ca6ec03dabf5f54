/*
 * Decodes a byte array into a platform drawable. While running, it redraws that drawable onto a
 * fresh bitmap every 16 ms through a main-thread handler and passes each bitmap to the listener.
 * start and stop switch the running flag, the drawable's own animation and the posted frame task
 * together. setData swaps in the new drawable and restarts the loop if it was running. release
 * also drops the drawable.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer

/**
 * Decodes GIF bytes with the platform's image decoder and, while started, hands the current frame
 * to the listener on the main thread, about once per display frame.
 */
class GifAdapter {

    interface FrameListener {
        fun onFrame(bitmap: Bitmap)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var frameListener: FrameListener? = null
    private var gif: Drawable? = null
    private var running = false

    val width: Int
        get() = gif?.intrinsicWidth ?: 0

    val height: Int
        get() = gif?.intrinsicHeight ?: 0

    private val frame = object : Runnable {
        override fun run() {
            val gif = gif ?: return
            // Returning here without posting again ends the loop. It starts again only through
            // start() or setData().
            if (!running || width <= 0 || height <= 0) {
                return
            }
            // A new bitmap is allocated for every frame. For example, a 100x50 GIF allocates
            // 100*50*4 = 20,000 bytes every 16 ms.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            gif.draw(Canvas(bitmap))
            frameListener?.onFrame(bitmap)
            handler.postDelayed(this, FRAME_DELAY_MS)
        }
    }

    fun setFrameListener(listener: FrameListener) {
        frameListener = listener
    }

    fun setData(bytes: ByteArray) {
        stopAnimation()
        gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))).also {
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
        }
        if (running) {
            (gif as? AnimatedImageDrawable)?.start()
            // Removing the pending task first keeps a single frame loop after the swap, instead of
            // two running side by side.
            handler.removeCallbacks(frame)
            handler.post(frame)
        }
    }

    fun start() {
        // This guard stops a repeated start() from posting a second frame loop.
        if (running) {
            return
        }
        running = true
        (gif as? AnimatedImageDrawable)?.start()
        handler.post(frame)
    }

    fun stop() {
        running = false
        stopAnimation()
        handler.removeCallbacks(frame)
    }

    private fun stopAnimation() {
        (gif as? AnimatedImageDrawable)?.stop()
    }

    fun release() {
        stop()
        gif = null
    }

    private companion object {
        const val FRAME_DELAY_MS = 16L
    }
}
