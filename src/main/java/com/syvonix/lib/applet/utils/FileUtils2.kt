package com.syvonix.lib.applet.utils

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * File helpers of the SDK's stores and logs.
 */
object FileUtils2 {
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
}
