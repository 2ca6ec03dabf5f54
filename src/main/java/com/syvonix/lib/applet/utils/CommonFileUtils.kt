package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * File helpers of the SDK's stores and logs.
 */
object CommonFileUtils {
    /** Writes the bitmap to the file (its folder made) in the format and quality given. */
    @JvmStatic
    fun saveBitmap(file: File, bitmap: android.graphics.Bitmap?, format: android.graphics.Bitmap.CompressFormat, quality: Int) {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap?.compress(format, quality, it) }
    }

    /** The file's MD5, lower-case hex; empty for a missing file. */
    @JvmStatic
    fun getFileMd5(file: File): String = digest(file, "MD5")

    /** The file's SHA-256, lower-case hex; empty for a missing file. */
    @JvmStatic
    fun getFileSha256(file: File): String = digest(file, "SHA-256")

    private fun digest(file: File, algorithm: String): String {
        if (!file.isFile) return ""
        val digest = java.security.MessageDigest.getInstance(algorithm)
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Writes the stream (closed after) to the file at path, its folder made. */
    @JvmStatic
    fun writeToFile(input: java.io.InputStream, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
    }

    /** Deletes the file or folder at path, with everything under it. */
    @JvmStatic
    fun deleteFile(path: String): Boolean = File(path).deleteRecursively()

    /** Deletes the folder at path, with everything under it. */
    @JvmStatic
    fun deleteDir(path: String): Boolean = File(path).deleteRecursively()

    /** Zips files (flat, by name) into target; false when writing fails. */
    @JvmStatic
    fun zipFiles(target: File, files: Array<File>): Boolean {
        return try {
            target.parentFile?.mkdirs()
            ZipOutputStream(FileOutputStream(target)).use { zip ->
                files.filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Copies the file at from to to (its folder made), replacing what is there. */
    @JvmStatic
    fun copy(from: String, to: String): Boolean = runCatching {
        File(from).copyTo(File(to), overwrite = true)
    }.isSuccess

    /** The file: URL of a local path, without a trailing separator. */
    @JvmStatic
    fun getFileUrl(path: String): String = "file://" + path.removeSuffix(File.separator)

    /** The file's bytes in Base64; null when it cannot be read. */
    @JvmStatic
    fun encodeFile(file: File): String? = runCatching { Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) }.getOrNull()

    /** The extension of a path, with its dot; empty when it has none. */
    @JvmStatic
    fun getExtension(path: String): String = File(path).extension.let { if (it.isEmpty()) "" else ".$it" }

    /** The size of the file at [path] in bytes; 0 when there is none. */
    @JvmStatic
    fun getFileSize(path: String): Long = File(path).length()

    /** A content: URI other apps are given for a file of the applet folders (the manifest's FileProvider). */
    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /** Copies [path] into [dir] under [name]; the copy's path, or "" when there was nothing to copy. */
    @JvmStatic
    fun copyToDir(path: String?, dir: String, name: String, mime: String?): String {
        if (path.isNullOrEmpty() || !File(path).isFile) return ""
        val target = File(dir, name)
        target.parentFile?.mkdirs()
        return if (copy(path, target.absolutePath)) target.absolutePath else ""
    }

    /** Whether the file starts as a GIF image does ("GIF87a"/"GIF89a"). */
    fun isGifFile(path: String): Boolean = runCatching {
        java.io.File(path).inputStream().use { input ->
            ByteArray(6).let { head -> input.read(head) == 6 && String(head, Charsets.US_ASCII).matches(Regex("GIF8[79]a")) }
        }
    }.getOrDefault(false)

    /** The path on the device of a chosen item (a file: address, or the media store's data column); null when it has none. */
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == "file") return uri.path
        return runCatching {
            context.contentResolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
    }

    /** The MIME type of an item: its provider's, else by its extension. */
    fun getMimeType(context: Context, uri: Uri): String? =
        context.contentResolver.getType(uri) ?: FileUtils.getMimeTypeByExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri.toString()))

    /** Copies the stream (closed after) to the file at path; false when there is none or writing fails. */
    fun copyFile(input: java.io.InputStream?, path: String): Boolean =
        input != null && runCatching { writeToFile(input, path) }.isSuccess

    /** Whether the file at path decodes as an image. */
    fun isValidImage(path: String): Boolean {
        val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(path, options)
        return options.outWidth > 0 && options.outHeight > 0
    }

    /** The extension (no dot) of an item's MIME type; empty when unknown. */
    fun getUriExtension(context: Context, uri: Uri?): String =
        uri?.let { context.contentResolver.getType(it) }?.let { android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }.orEmpty()
}
