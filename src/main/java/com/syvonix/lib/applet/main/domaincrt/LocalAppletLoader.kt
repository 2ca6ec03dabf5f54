/*
 * Loads an applet using the app info it already holds, without asking the server for applet info.
 * onCreate checks the network, sets the package and ftpkg flags, and resolves framework info
 * before calling loadPackage. Offline web gets a fixed 0.0.0 version; other applets fetch their
 * framework. loadPackage either starts the applet from its listed sub-packages or downloads,
 * prepares, launches and stores the package file. Each failure ends in notifyError or
 * notifyFailure.
 */
package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.replaceAppName
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

class LocalAppletLoader(
    host: Host,
    eventListener: EventListener
) : DomainCrtManager(host, eventListener) {

    override fun onCreate() {
        super.onCreate()

        // Runs after super.onCreate, so loading starts only once the base class setup has
        // finished.
        getAppContext()
    }

    private fun loadPackage(applet: FinApplet, info: FrameworkInfo?) {
        // Offline web has no framework to fetch, so it gets a fixed version of 0.0.0 instead of
        // the null info passed in.
        if (finAppInfo.isOfflineWeb) {
            finAppInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
        } else {
            finAppInfo.frameworkInfo = info
        }
        applet.frameworkInfo = finAppInfo.frameworkInfo
        // The version the loader and the unzip step read is the one of the framework fetched.
        finAppInfo.frameworkInfo?.version?.let { finAppInfo.frameworkVersion = it }

        val packages = finAppInfo.packages
        // When sub-packages are listed, the download is skipped and startAppletWith works from
        // that list. A null or empty list falls through to the whole-package download.
        if (!packages.isNullOrEmpty()) {
            startApplet(finAppInfo, true)
            startAppletWith(finAppInfo, applet)
            storeApplet(applet)
            return
        }

        eventListener.onEvent("download_applet_start", true, null)
        // The version passed is info?.version. On the offline-web path this is null, even though
        // frameworkVersion was set to 0.0.0.
        infoManager.downloadApplet(finAppInfo.from, applet, info?.version, object : FinSimpleCallback<File>() {

            override fun onSuccess(file: File) {
                eventListener.onEvent("download_applet_done", true, mapOf("packageSize" to file.length()))

                // path is set before prepareApplet, and appPath is copied only after it, so
                // finAppInfo receives the path as prepareApplet left it.
                applet.path = file.absolutePath
                prepareApplet(applet)
                finAppInfo.appPath = applet.path
                startApplet(finAppInfo, true)
                launchApplet(finAppInfo)
                storeApplet(applet)
            }

            override fun onError(statusCode: Int, msg: String?) {
                notifyFailure(statusCode, msg.nullToEmpty(), msg.nullToEmpty())
            }
        })
    }

    private fun getAppContext() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            notifyError(
                    10001, "", replaceAppName(activity.getString(R.string.fin_applet_network_cannot_connect),
                    finAppConfig.appletText))
            return
        }
        val app = finAppInfo.toFinApplet()

        // Packages are enabled only when the held info lists at least one, and ftpkg only when
        // ftpkgUrl has text. FtpkgFileManager keeps that ftpkg flag per appId.
        host.finContext.packageManager.setPackagesEnabled(!finAppInfo.packages.isNullOrEmpty())
        val enabled = finAppInfo.ftpkgUrl.hasText()
        host.finContext.packageManager.setFtpkgEnabled(enabled)
        FtpkgFileManager.setEnabled(finAppInfo.appId, enabled)

        if (finAppInfo.isOfflineWeb) {
            loadPackage(app, null)
        } else {
            frameworkManager.getFrameworkForApplet(finAppInfo.from, app, finStoreConfig, true, onInfo = {
                loadPackage(app, it)
            }, onError = { errMsg, errCode ->
                notifyFailure(errCode, errMsg, errMsg)
            })
        }
    }
}
