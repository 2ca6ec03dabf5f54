/*
 * Continues the game entry package flow after a download. It unzips the file either as ftpkg.z
 * into the package dir or as a zip into the given folder. GameEntryFtpkgCallback or
 * GameEntryDownloadUnzipCallback then reports the single-item list [main] to the stored callback.
 * Errors and progress from the download pass straight through.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.game.ftpkg.FtpkgManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

class GameEntryDownloadCallback(
    private val manager: AppletPackageManager,
    internal val callback: FinCallback<List<Package>>,
    private val file: File,
    internal val main: Package
) : FinSimpleCallback<File>() {
    override fun onError(code: Int, msg: String?) {
        FLog.d("PackageManager", "getGameEntryPackage download onError($code, $msg)")
        callback.onError(code, msg)
    }

    override fun onProgress(key: Int, data: String?) {
        callback.onProgress(key, data)
    }

    override fun onSuccess(result: File) {
        FLog.d("PackageManager", "getGameEntryPackage download onSuccess result=$result")
        // The unzip kind follows FtpkgManager's per-appId switch, not the package's ftpkgUrl.
        val enableFtpkg = FtpkgManager.isFtpkgEnabled(manager.getFinAppInfo().appId)
        if (enableFtpkg) {
            manager.unzipFtpkgPackage(
                main,
                result,
                GameEntryFtpkgCallback(
                    this
                )
            )
        } else {
            manager.unzipPackage(
                main,
                result,
                file,
                null,
                null,
                GameEntryDownloadUnzipCallback(this)
            )
        }
    }
}
