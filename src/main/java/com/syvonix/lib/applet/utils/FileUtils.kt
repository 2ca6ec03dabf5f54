package com.syvonix.lib.applet.utils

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
     * The applet's file at [path] (where the unpacked applet would hold it, in its source folder),
     * written out from the applet's ftpkg container; the file as it is when the container holds
     * none.
     */
    @JvmStatic
    fun extractFtpkgFile(host: Host, path: String): File {
        val file = File(path)
        val dir = host.appConfig.getMiniAppSourcePathWithoutSeparator(host.activity)
        val bytes = readFtpkgFile(host, file.absolutePath.removePrefix(dir).removePrefix("/"), dir) ?: return file
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return file
    }
}
