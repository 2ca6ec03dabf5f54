/*
 * Ends the downloaded-zip branch of the game entry flow: when unzipPackage succeeds it reports
 * listOf(parent.main) on the parent's callback. Errors and progress are forwarded unchanged.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog

internal class GameEntryDownloadUnzipCallback(private val parent: GameEntryDownloadCallback) :
    FinCallback<Any?> {

    override fun onError(code: Int, msg: String?) {
        FLog.d("PackageManager", "getGameEntryPackage download unzip onError($code, $msg)")
        parent.callback.onError(code, msg)
    }

    override fun onProgress(key: Int, data: String?) {
        parent.callback.onProgress(key, data)
    }

    override fun onSuccess(result: Any?) {
        FLog.d("PackageManager", "getGameEntryPackage download unzip onSuccess result=$result")
        // The unzip result is ignored; success always means the entry package alone.
        parent.callback.onSuccess(listOf(parent.main))
    }
}
