package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

/**
 * A view that plays GIF bytes: GifImageView's side that the cover image code calls.
 */
interface GifPlayer {
    fun start()

    fun stop()

    fun getGifHeight(): Int

    fun getGifWidth(): Int

    fun setGif(bytes: ByteArray)
}
