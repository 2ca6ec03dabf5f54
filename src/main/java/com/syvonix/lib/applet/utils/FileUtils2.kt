package com.syvonix.lib.applet.utils

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * File helpers of the SDK's stores and logs.
 */
object FileUtils2 {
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

    /** Whether the file starts as a GIF image does ("GIF87a"/"GIF89a"). */
    fun isGifFile(path: String): Boolean = runCatching {
        java.io.File(path).inputStream().use { input ->
            ByteArray(6).let { head -> input.read(head) == 6 && String(head, Charsets.US_ASCII).matches(Regex("GIF8[79]a")) }
        }
    }.getOrDefault(false)
}
