/*
 * Saves a local file into the media store. It inserts an item with its name, a MIME type by
 * extension and, from Android Q on, a relative folder, then copies the file's bytes into the new
 * item. A copy that fails deletes the item again, so no empty entry stays.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

object MediaStoreUtils {
    /**
     * Copies [file] into the gallery as [displayName] under [directory]/[subDirectory] (DCIM/Camera);
     * the new item's address, or null when the gallery takes nothing.
     */
    fun saveToMediaStore(file: File, context: Context, type: MediaType, displayName: String, directory: String, subDirectory: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, FileUtils.getMimeType(file))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Before Q this column is not set, so directory and subDirectory go unused there.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/$subDirectory")
            }
        }
        val collection = type.collection()
        val resolver = context.contentResolver
        val uri = resolver.insert(collection, values) ?: return null
        return runCatching {
            resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            uri
        }.getOrElse {
            // Also reached when openOutputStream gives null, through the !! failure.
            resolver.delete(uri, null, null)
            null
        }
    }
}
