package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.AppletUrlUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File

internal class ServiceLoadState(host: Host) :
    ObviNexAppletHost(host) {

    /**
     * Either the service is already ready, or it loads from files on disk, or it loads from the
     * package.
     */
    private fun loadService2() {
        when {
            service.isReady() -> {
                FLog.d(LOG_TAG, "loadService() isServiceReady")
            }
            !finContext.packageManager.isPackageMode() -> {
                val miniAppSourcePath = appConfig.getMiniAppSourcePath(activity2)
                val serviceFilePath =
                    File(miniAppSourcePath, "service.html")

                // If ftpkg is enabled, extract service.html first; the second exists check decides
                // whether it is really missing.
                if (!serviceFilePath.exists() && FtpkgFileManager.isEnabled(finAppInfo.appId)) {
                    FileUtils.extractFile(host, "service.html")
                }

                if (!serviceFilePath.exists()) {
                    FLog.d(LOG_TAG, "loadService() service.html not found")
                    // Reported with appLoad = false. Returning here skips the trace point and the
                    // load.
                    eventQueue.reportError(
                        Error(
                            13000,
                            "",
                            AppletUrlUtils.orDefault(activity2.getString(R.string.fin_applet_service_file_not_found))
                        ), appLoad = false
                    )
                    return
                }

                hostComponents.addTracePoint("load_service_start", isEnd = false)
                service.loadServiceFile()
            }
            else -> {
                // Guards against starting a second package load while one is in progress.
                if (!service.isLoading()) {
                    hostComponents.addTracePoint("load_service_start", isEnd = false)
                    service.loadFromPackage()
                }
            }
        }
    }

    override
    fun onCreate() {
        super.onCreate()
        loadService2()
    }

    companion object {
        private const val LOG_TAG = "ServiceLoadState"
    }
}
