package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import java.io.File

object HostFileUtils {
    /** A file of the applet's package when it is held in an ftpkg container: taken out to the cache. */
    @JvmStatic
    fun resolveHostFile(host: Host, path: String): File = FileUtils.getFile(host, path)
}
