package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager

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
}
