/*
 * Starts loading the applet's service layer when the state is created, choosing the path by
 * whether the service is ready and whether the package manager is enabled. Without the package
 * manager it loads service.html from the mini-app source directory, extracting it first when ftpkg
 * is enabled for the app, and fails with a retryable error 13000 if the file is still missing.
 * With the package manager it loads from the package unless a load is already running.
 */
package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File

internal class ServiceLoadState(host: Host) :
    AbsFinAppletState(host) {

    private fun loadService() {
        when {
            // A ready service is only logged; no load event is sent.
            service.isServiceReady() -> {
                FLog.d(LOG_TAG, "loadService() isServiceReady")
            }
            !finContext.packageManager.isEnabled() -> {
                val miniAppSourcePath = appConfig.getMiniAppSourcePath(activity)
                val serviceFilePath =
                    File(miniAppSourcePath, "service.html")

                // Extraction is tried only when the file is missing and ftpkg is enabled for this
                // app id.
                if (!serviceFilePath.exists() && FtpkgFileManager.isEnabled(finAppInfo.appId)) {
                    FileUtils.extractFile(host, "service.html")
                }

                // Checked again after the extraction attempt, so the error fires only if the file
                // is still absent.
                if (!serviceFilePath.exists()) {
                    FLog.d(LOG_TAG, "loadService() service.html not found")
                    eventQueue.failWithRetry(
                        Error(
                            13000,
                            "",
                            activity.getString(R.string.fin_applet_service_file_not_found)
                        ), false
                    )
                    return
                }

                // Both load paths send "load_service_start" just before loading begins.
                appletHome.onFinAppletEvent("load_service_start")
                service.loadServiceFile()
            }
            else -> {
                // Skipping while a load is running keeps a repeated onCreate from starting a
                // second package load.
                if (!service.isLoading()) {
                    appletHome.onFinAppletEvent("load_service_start")
                    service.loadFromPackage()
                }
            }
        }
    }

    override
    fun onCreate() {
        super.onCreate()
        loadService()
    }

    companion object {
        private const val LOG_TAG = "ServiceLoadState"
    }
}
