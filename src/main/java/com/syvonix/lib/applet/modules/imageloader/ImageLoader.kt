package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import java.net.URL
import java.util.concurrent.Executors

/**
 * Loads an image from a http(s) URL or a local file path off the main thread.
 */
class ImageLoader private constructor(private val context: Context) {

    fun load(source: String, callback: BitmapCallback) {
        executor.execute {
            val bitmap: Bitmap? = try {
                if (URLUtil.isNetworkUrl(source)) {
                    URL(source).openStream().use { BitmapFactory.decodeStream(it) }
                } else {
                    BitmapFactory.decodeFile(source.removePrefix("file://"))
                }
            } catch (e: Exception) {
                null
            }
            if (bitmap != null) callback.onLoadSuccess(bitmap) else callback.onLoadFailure()
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()

        @JvmStatic
        fun get(context: Context): ImageLoader = ImageLoader(context.applicationContext)
    }
}
