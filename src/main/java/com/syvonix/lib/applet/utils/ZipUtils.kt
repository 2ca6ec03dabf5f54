package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry

/**
 * Unpacks the SDK's zips (frameworks, applet packages), plain or password-protected.
 */
object ZipUtils {
    /**
     * Unpacks zipPath into destPath. Entries named in replaceFileNames are written under their new
     * names; entries named in deleteFileNames are left out. The result also goes to callback.
     */
    @JvmStatic
    @JvmOverloads
    fun unzip(
        zipPath: String,
        destPath: String,
        password: String? = null,
        replaceFileNames: Map<String, String>? = null,
        deleteFileNames: List<String>? = null,
        callback: UnzipCallback? = null
    ): Boolean {
        return try {
            val zip = ZipFile(zipPath)
            if (zip.isEncrypted && password != null) zip.setPassword(password.toCharArray())
            val destDir = File(destPath)
            zip.fileHeaders.forEach { header ->
                val name = header.fileName
                if (deleteFileNames?.contains(name) == true) return@forEach
                val target = resolveEntryFile(destDir, ZipEntry(replaceFileNames?.get(name) ?: name))
                if (header.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    zip.getInputStream(header).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
            callback?.onSuccess()
            true
        } catch (e: Exception) {
            callback?.onFailure(e.message)
            false
        }
    }

    /**
     * Unpacks an ftpkg package (the native core's container format) into destPath; the native core
     * does the work, and its answer goes to callback.
     */
    @JvmStatic
    fun unzipFtpkg(ftpkgPath: String, destPath: String, callback: UnzipCallback) {
        val result = SdkUtils.getSdkCoreManager().makeDecompress(ftpkgPath, destPath)
        if (result == 0) callback.onSuccess() else callback.onFailure("ftpkg decompress failed: $result")
    }

    /** The file of entry under targetDir; an entry that would land outside it is refused. */
    @JvmStatic
    fun resolveEntryFile(targetDir: File, entry: ZipEntry): File {
        val file = File(targetDir, entry.name)
        if (!file.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
            throw IOException("Zip entry outside the target folder: ${entry.name}")
        }
        return file
    }
}
