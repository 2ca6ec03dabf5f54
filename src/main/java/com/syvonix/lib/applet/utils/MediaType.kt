package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File

/** The kind of a file put into the gallery: its MediaStore collection and MIME family. */
enum class MediaType(val mimePrefix: String) {
    IMAGE("image/"),
    VIDEO("video/");

    fun collection(): Uri = if (this == IMAGE) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
}

/** The gallery folder saved files go to, relative to the shared storage. */
fun getSaveDir(): String = Environment.DIRECTORY_DCIM + File.separator + "Camera"

/**
 * Copies the file into the gallery under [saveDir] (MediaStore from Android 10, the public folder
 * before it); the saved item's Uri, or null when it could not be saved.
 */
fun File.saveToGallery(context: Context, type: MediaType, saveDir: String): Uri? = try {
    val ext = extension.ifEmpty { "png" }
    val name = "${System.currentTimeMillis()}.$ext"
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "${type.mimePrefix}*"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, saveDir)
        }
        val resolver = context.contentResolver
        resolver.insert(type.collection(), values)?.also { uri ->
            try {
                resolver.openOutputStream(uri)!!.use { out -> inputStream().use { it.copyTo(out) } }
            } catch (e: Exception) {
                resolver.delete(uri, null, null)
                throw e
            }
        }
    } else {
        @Suppress("DEPRECATION")
        val target = File(Environment.getExternalStoragePublicDirectory(saveDir), name)
        copyTo(target, overwrite = true)
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mime), null)
        Uri.fromFile(target)
    }
} catch (e: Exception) {
    null
}

/** Where a saved gallery item shows to the user: its folder and name, else its Uri. */
fun Context.getDisplayPath(uri: Uri): String {
    if (uri.scheme == "file") return uri.path.orEmpty()
    val columns = arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME)
    return try {
        contentResolver.query(uri, columns, null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0).orEmpty() + it.getString(1).orEmpty() else null
        }
    } catch (e: Exception) {
        null
    } ?: uri.toString()
}
