/*
 * Reports the outcome of one preloaded package's getPackage call to PreloadResultCallback by
 * package name. onSuccess counts as success and onError as failure, with the error code and
 * message dropped.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.rest.model.Package

class PreloadDownloadCallback(
    private val name: String,
    private val preloadLauncher: PreloadLauncher
) : FinSimpleCallback<Package>() {
    override fun onSuccess(result: Package) {
        preloadLauncher.resultCallback.onPreloadItemFinished(name, true)
    }

    override fun onError(code: Int, msg: String?) {
        preloadLauncher.resultCallback.onPreloadItemFinished(name, false)
    }
}
