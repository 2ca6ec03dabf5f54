/*
 * Completes a new-version update whose packages are fetched through openAppletPage. Success
 * applies the applet and stores the framework info, and failure reports through handleFailure.
 */
package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

private const val TAG = "CheckUpdateState"

internal class PreDownloadCallback(
    private val preloader: AppletPreloader,
    private val applet: FinApplet,
    private val info: FrameworkInfo
) : FinSimpleCallback<File>() {

    override fun onError(code: Int, msg: String?) {
        FLog.d(TAG, "Pre downloadSubpackages onError $code, $msg")
        preloader.handleFailure(code, msg.nullToEmpty(), info)
    }

    override fun onSuccess(file: File) {
        FLog.d(TAG, "Pre downloadSubpackages onSuccess")
        // No file keeps the applet's own path, and reload=false skips onAppletReady.
        preloader.applyAndLaunch(applet, null, info, false)
        preloader.updateFrameworkInfo(info)
    }
}
