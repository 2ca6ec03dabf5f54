/*
 * Used when a cached game entry zip passed its MD5 check and only needs unzipping. Success reports
 * listOf(main) on the stored callback, and errors and progress are forwarded unchanged.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package

internal class GameEntryUnzipCallback(
    private val callback: FinCallback<List<Package>>,
    private val main: Package
) : FinCallback<Any?> {

    override fun onError(code: Int, msg: String?) {
        FLog.d("PackageManager", "getGameEntryPackage unzip onError($code, $msg)")
        callback.onError(code, msg)
    }

    override fun onProgress(key: Int, data: String?) {
        callback.onProgress(key, data)
    }

    override fun onSuccess(result: Any?) {
        FLog.d("PackageManager", "getGameEntryPackage unzip onSuccess result=$result")
        callback.onSuccess(listOf(main))
    }
}
