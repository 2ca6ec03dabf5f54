/*
 * Extracts a game subpackage zip into the source folder and reports the package's root entry
 * inside it; for example, root "stage1" with folder F yields F/stage1. It is exposed as a
 * three-argument function so that downloadGameSubpackage and GameSubpackageCallback share one
 * instance per request.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

internal class GameSubpackageUnzipper(
    private val manager: AppletPackageManager,
    private val callback: FinCallback<File>
) : Function3<Package, File, File, Unit> {

    fun unzipGameSubpackage(pkg: Package, packageFile: File, miniAppSourcePath: File) {
        // root must be non-null or the !! throws. The entry path is computed before unzipping and
        // is not checked for existence.
        val entryFile = File(miniAppSourcePath, pkg.root!!)
        FLog.d("PackageManager", "getGameSubpackage doUnzip entryFile=${entryFile.absolutePath}")
        manager.unzipPackage(
            pkg,
            packageFile,
            miniAppSourcePath,
            null,
            null,
            object : FinCallback<Any?> {
                override fun onError(code: Int, msg: String?) {
                    callback.onError(code, msg)
                }

                override fun onProgress(key: Int, data: String?) {
                    callback.onProgress(key, data)
                }

                override fun onSuccess(result: Any?) {
                    callback.onSuccess(entryFile)
                }
            }
        )
    }

    override fun invoke(p1: Package, p2: File, p3: File) {
        unzipGameSubpackage(p1, p2, p3)
    }
}
