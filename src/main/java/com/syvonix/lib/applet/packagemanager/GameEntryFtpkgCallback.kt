/*
 * Ends the ftpkg branch of the game entry flow after unzipFtpkgPackage. Success reports
 * listOf(parent.main) on the parent's callback regardless of the Package passed in. Errors are
 * logged at error level and, like progress, forwarded unchanged.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package

class GameEntryFtpkgCallback(private val parent: GameEntryDownloadCallback) :
    FinCallback<Package> {
    override fun onSuccess(result: Package) {
        FLog.d("PackageManager", "getGameEntryPackage download & unzip ftpkg.z onSuccess result=$result")
        parent.callback.onSuccess(listOf(parent.main))
    }

    override fun onError(code: Int, msg: String?) {
        FLog.e("PackageManager", "getGameEntryPackage download & unzip ftpkg.z onError($code, $msg)")
        parent.callback.onError(code, msg)
    }

    override fun onProgress(key: Int, data: String?) {
        parent.callback.onProgress(key, data)
    }
}
