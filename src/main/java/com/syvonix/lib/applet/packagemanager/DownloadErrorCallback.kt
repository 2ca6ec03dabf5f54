/*
 * Turns an (error code, message) pair into FinCallback.onError for one package request, using the
 * localized subpackage download failure text when the message is null. loadOfflinePackage and
 * OfflinePackageFileCallback call it as a plain function through invoke.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.getPageName
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.rest.model.Package

class DownloadErrorCallback(
    private val manager: AppletPackageManager,
    private val callback: FinCallback<Package>
) : Function2<Int, String?, Unit> {

    fun reportDownloadError(code: Int, msg: String?) {
        val errMsg = msg ?: manager.activity.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).orDefault()
        callback.onError(code, errMsg)
    }

    override fun invoke(p1: Int, p2: String?) {
        reportDownloadError(p1, p2)
    }
}
