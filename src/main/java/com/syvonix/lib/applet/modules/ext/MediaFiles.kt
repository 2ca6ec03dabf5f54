package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

/** The file's bytes in Base64 (no line breaks). */
fun File.toBase64(): String = Base64.encodeToString(readBytes(), Base64.NO_WRAP)

/** The EXIF orientation of the image file (ExifInterface.ORIENTATION_*); undefined when it has none. */
fun File.readOrientation(): Int = runCatching {
    ExifInterface(absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
}.getOrDefault(ExifInterface.ORIENTATION_UNDEFINED)

/** Writes the EXIF [orientation] an image had before it was re-encoded back into the file at [path] (JPEG only). */
fun String.fixOrientationInFile(path: String, orientation: Int) {
    if (orientation == ExifInterface.ORIENTATION_UNDEFINED) return
    runCatching {
        ExifInterface(path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
    }
}

/**
 * Re-encodes the image at this path into [dst] in [format], lowering the quality (a lossless
 * format: the size) until it takes at most [maxBytes]; a file already small enough stays as it is.
 */
fun String.compressImage(dst: String, format: Bitmap.CompressFormat, maxBytes: Long) {
    if (File(this).length() <= maxBytes && this == dst) return
    var bitmap = BitmapFactory.decodeFile(this) ?: return
    var quality = 100
    val out = ByteArrayOutputStream()
    while (true) {
        out.reset()
        bitmap.compress(format, quality, out)
        if (out.size() <= maxBytes || bitmap.width < 2 || bitmap.height < 2) break
        if (format == Bitmap.CompressFormat.PNG || quality <= 10) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 4 / 5, bitmap.height * 4 / 5, true)
        } else {
            quality -= 10
        }
    }
    File(dst).writeBytes(out.toByteArray())
}

/** A recording too short to keep: under 2 s, as the recorder's own session counts it, or with no duration to read. */
fun File.isTooShort(): Boolean {
    val retriever = android.media.MediaMetadataRetriever()
    return try {
        retriever.setDataSource(absolutePath)
        (retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) < 2000L
    } catch (e: Exception) {
        true
    } finally {
        retriever.release()
    }
}
