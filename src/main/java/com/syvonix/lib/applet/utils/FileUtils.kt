package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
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
