package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import android.webkit.MimeTypeMap
import java.io.File

/** The applet's files as its packages hold them. */
object FileUtils {

    /**
     * A file of the applet's ftpkg container in [dir] (the applet's source folder or a package's),
     * by its [path] inside the container; null when the container does not open or holds no such
     * file.
     */
    @JvmStatic
    fun readFtpkgFile(host: Host, path: String, dir: String): ByteArray? {
        val handle = FtpkgFileManager.openFtpkg(dir)
        if (handle == 0L) {
            return null
        }
        return FtpkgFileManager.readFile(handle, path)
    }

    /** The file of the applet's ftpkg container that [url] names under the applet's source folder; null when it holds none. */
    @JvmStatic
    fun getFtpkgResource(host: Host, url: String, appConfig: com.syvonix.lib.applet.config.AppConfig): android.webkit.WebResourceResponse? {
        val sourceDir = appConfig.getMiniAppSourcePath(host.activity)
        val path = url.substringAfter(sourceDir).substringBefore('?').trimStart('/')
        val bytes = readFtpkgFile(host, path, sourceDir) ?: return null
        return android.webkit.WebResourceResponse(getMimeTypeByExtension(File(path).extension), "UTF-8", bytes.inputStream())
    }

    /** Takes [path] out of the applet's ftpkg container into its source folder, where the container holds it. */
    @JvmStatic
    fun extractFile(host: Host, path: String) {
        val sourceDir = host.appConfig.getMiniAppSourcePath(host.activity)
        val bytes = readFtpkgFile(host, path, sourceDir) ?: return
        File(sourceDir, path).apply {
            parentFile?.mkdirs()
            writeBytes(bytes)
        }
    }

    /**
     * A file of the applet's package by its [path]: taken out of the ftpkg container into the
     * applet's cache when the container holds it, else the file in the applet's source folder.
     */
    @JvmStatic
    fun getFile(host: Host, path: String): File {
        val sourceDir = host.appConfig.getMiniAppSourcePath(host.activity)
        val bytes = readFtpkgFile(host, path, sourceDir) ?: return File(sourceDir, path)
        return File(File(host.activity.cacheDir, "ftpkg/${host.appId}"), path.trimStart('/')).apply {
            parentFile?.mkdirs()
            writeBytes(bytes)
        }
    }

    /** A file's type by its extension, lower-case, without the dot. */
    @JvmStatic
    fun getFileType(file: File): String = file.extension.lowercase()

    /** The MIME type of an extension (with or without its dot); null when unknown. */
    @JvmStatic
    fun getMimeTypeByExtension(extension: String?): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.orEmpty().removePrefix(".").lowercase())

    /** A file's MIME type by its extension; any type when unknown. */
    @JvmStatic
    fun getMimeType(file: File): String = getMimeTypeByExtension(file.extension) ?: "*/*"

    /**
     * The entry list of a path of the applet's ftpkg container (a folder's `files`, a file's
     * `size`), as JSON; throws when the container does not hold it.
     */
    @JvmStatic
    fun getFileInfoJson(host: Host, path: String): String {
        val handle = FtpkgFileManager.openFtpkg(host.appConfig.getMiniAppSourcePath(host.activity))
        val bytes = FtpkgFileManager.readFile(handle, path) ?: throw java.io.FileNotFoundException(path)
        return org.json.JSONObject().put("size", bytes.size).toString()
    }

    /** The local path of an applet path (finfile:// paths in the applet's dirs); null for none. */
    @JvmStatic
    fun resolveFilePath(context: android.content.Context, path: String, config: com.syvonix.lib.applet.config.AppConfig): String? =
        com.syvonix.lib.applet.appletdir.AbsAppletDirProvider.convertFinFilePath(context, config, path)

    /** The path of a local file of the applet, or null when there is no such file. */
    @JvmStatic
    fun getRealPath(host: Host, path: String): String? = path.takeIf { File(it).exists() }

    /** Whether the applet's source folder, or the ftpkg container there, holds [path]. */
    @JvmStatic
    fun existsInAppPackage(info: FinAppInfo, context: Context, path: String): Boolean {
        val dir = ActivityUtils.getFrameworkDir(context, info.finStoreConfig?.storeName, info.frameworkVersion, info.appId)
        if (File(dir, path).exists()) {
            return true
        }
        val handle = FtpkgFileManager.openFtpkg(dir.absolutePath)
        return handle != 0L && FtpkgFileManager.readFile(handle, path.removePrefix("/")) != null
    }
}
