package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.RefererUtils
import java.io.File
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

    /** As [load], a web image asked for with the applet's Referer (for servers that check it). */
    fun loadWithReferer(source: String, finAppInfo: FinAppInfo, callback: BitmapCallback) {
        if (!URLUtil.isNetworkUrl(source)) return load(source, callback)
        executor.execute {
            val bitmap: Bitmap? = try {
                URL(source).openConnection().apply { setRequestProperty("Referer", RefererUtils.getReferer(finAppInfo)) }
                    .getInputStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            if (bitmap != null) callback.onLoadSuccess(bitmap) else callback.onLoadFailure()
        }
    }

    /**
     * Loads the image at source (a http(s) URL or a local path) into the disk cache, one folder per
     * applet store, and gives the cached file.
     */
    fun load(source: String?, finAppInfo: FinAppInfo, callback: FileCallback) = load(source, finAppInfo, null, callback)

    /** As [load], a http(s) image asked for with the applet's Referer ([RefererUtils]). */
    fun loadWithReferer(source: String?, finAppInfo: FinAppInfo, callback: FileCallback) =
        load(source, finAppInfo, RefererUtils.getReferer(finAppInfo), callback)

    private fun load(source: String?, finAppInfo: FinAppInfo, referer: String?, callback: FileCallback) {
        executor.execute {
            val file = try {
                val dir = File(context.cacheDir, "fin_images/${finAppInfo.finStoreConfig?.storeName.orEmpty()}")
                val target = File(dir, HashUtils.hash(source.orEmpty()))
                if (!target.exists()) {
                    dir.mkdirs()
                    val input = if (URLUtil.isNetworkUrl(source)) URL(source).openConnection().apply {
                        if (!referer.isNullOrEmpty()) setRequestProperty("Referer", referer)
                    }.getInputStream()
                    else File(source.orEmpty().removePrefix("file://")).inputStream()
                    val part = File(dir, target.name + ".part")
                    input.use { stream -> part.outputStream().use { stream.copyTo(it) } }
                    part.renameTo(target)
                }
                target
            } catch (e: Exception) {
                null
            }
            if (file != null) callback.onLoadSuccess(file) else callback.onLoadFailure()
        }
    }

    /** The disk cache's file of [source] (see [load]), in whichever store's folder holds it. */
    fun getDiskCacheFile(source: String): File {
        val name = HashUtils.hash(source)
        return File(context.cacheDir, "fin_images").walk().firstOrNull { it.isFile && it.name == name }
            ?: File(File(context.cacheDir, "fin_images"), name)
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()

        @JvmStatic
        fun get(context: Context): ImageLoader = ImageLoader(context.applicationContext)
    }
}
