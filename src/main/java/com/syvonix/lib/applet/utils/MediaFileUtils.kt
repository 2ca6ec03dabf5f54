package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import java.io.File

object MediaFileUtils {
    /**
     * A local file of a chosen item: the file itself for a file: URI, else its content copied into
     * the cache; null when it cannot be read.
     */
    @JvmStatic
    fun resolve(context: Context, uri: Uri?, mime: String?): File? {
        if (uri == null) return null
        if (uri.scheme == "file") return uri.path?.let { File(it) }
        return runCatching {
            val target = File(context.cacheDir, "chosen_${System.nanoTime()}")
            context.contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
            target
        }.getOrNull()
    }
}
