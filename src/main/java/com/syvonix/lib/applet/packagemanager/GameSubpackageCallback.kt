/*
 * Takes the downloaded file of one game subpackage from downloadGameSubpackage and turns it into a
 * location the caller can use. When FtpkgManager reports ftpkg enabled for the appId, the file is
 * unzipped as ftpkg.z and the caller receives getPackageDir(pkg.name). Otherwise
 * GameSubpackageUnzipper extracts it into the mini-app source folder and reports the package's
 * root entry file itself. Download errors and progress pass through to the same caller callback in
 * both branches.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.game.ftpkg.FtpkgManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

internal class GameSubpackageCallback(
    private val pkg: Package,
    private val miniAppSourceFolder: File,
    private val manager: AppletPackageManager,
    private val path: String,
    private val callback: FinCallback<File>,
    private val unzipper: GameSubpackageUnzipper
) : FinCallback<File> {
    /**
     * result must be non-null. ftpkg reports the package dir, while zip
     * reports the root entry through unzipper. The choice follows FtpkgManager.isFtpkgEnabled for
     * the appId.
     */
    override fun onSuccess(result: File) {
        val enableFtpkg =
            FtpkgManager.isFtpkgEnabled(manager.getFinAppInfo().appId)
        if (enableFtpkg) {
            manager.unzipFtpkgPackage(
                pkg,
                result,
                object : FinCallback<Package> {
                    override fun onSuccess(result: Package) {
                        FLog.d(
                            "PackageManager",
                            "getGameEntryPackage download & unzip ftpkg.z onSuccess result=$result"
                        )
                        // The directory is rebuilt from the package name because unzipFtpkgPackage
                        // reports only the Package.
                        val finalDir =
                            manager.getPackageDir(pkg.name)
                        callback.onSuccess(finalDir)
                    }

                    override fun onError(code: Int, msg: String?) {
                        FLog.e(
                            "PackageManager",
                            "getGameEntryPackage download & unzip ftpkg.z onError($code, $msg)"
                        )
                        callback.onError(code, msg)
                    }

                    override fun onProgress(key: Int, data: String?) {
                        callback.onProgress(key, data)
                    }
                })
        } else {
            // The unzipper reports success or failure to the same caller callback itself.
            unzipper(pkg, result, miniAppSourceFolder)
        }
    }

    override fun onError(code: Int, msg: String?) {
        callback.onError(code, msg)
    }

    override fun onProgress(key: Int, data: String?) {
        callback.onProgress(key, data)
    }
}
