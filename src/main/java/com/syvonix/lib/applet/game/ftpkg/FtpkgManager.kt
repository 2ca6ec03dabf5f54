package com.syvonix.lib.applet.game.ftpkg

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide ftpkg state of game applets: which applets load their packages as ftpkg (set when
 * an applet's package manager is told), and whether the game's entry package is loaded.
 */
object FtpkgManager {
    private val enabled = ConcurrentHashMap<String, Boolean>()

    @Volatile
    var isEntryPackageLoaded: Boolean = false
        private set

    @JvmStatic
    fun setFtpkgEnabled(appId: String?, ftpkgEnabled: Boolean) {
        if (appId != null) enabled[appId] = ftpkgEnabled
    }

    /** An unknown applet counts as not using ftpkg. */
    @JvmStatic
    fun isFtpkgEnabled(appId: String?): Boolean = appId != null && enabled[appId] == true

    @JvmStatic
    fun markEntryPackageLoaded() {
        isEntryPackageLoaded = true
    }
}
