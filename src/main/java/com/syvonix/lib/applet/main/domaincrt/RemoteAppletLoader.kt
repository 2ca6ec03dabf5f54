/*
 * Loads an applet whose details come from the server. getAppContext checks the network, builds the
 * id from appId and codeId, fetches applet info for the user and copies it into finAppInfo. It
 * then resolves framework info and hands off to loadPackage. loadPackage either starts from the
 * listed sub-packages or downloads, prepares and launches the package file, and stores the applet
 * in both cases. Alongside the framework request, domain certificates for the applet's group are
 * fetched or cleared.
 */
package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.replaceAppName
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import java.io.File

class RemoteAppletLoader(
    host: Host,
    eventListener: EventListener
) : DomainCrtManager(host, eventListener) {

    override fun onCreate() {
        super.onCreate()

        getAppContext()
    }

    private fun loadPackage(applet: FinApplet, info: FrameworkInfo?) {
        if (finAppInfo.isOfflineWeb) {
            finAppInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
        } else {
            finAppInfo.frameworkInfo = info
        }
        applet.frameworkInfo = finAppInfo.frameworkInfo
        // The version the loader and the unzip step read is the one of the framework fetched.
        finAppInfo.frameworkInfo?.version?.let { finAppInfo.frameworkVersion = it }

        val packages = finAppInfo.packages
        if (!packages.isNullOrEmpty()) {
            // startApplet(finAppInfo, true) already ran in getAppContext once the info arrived, so
            // this branch adds only startAppletWith and storeApplet.
            startAppletWith(finAppInfo, applet)
            storeApplet(applet)
            return
        }

        eventListener.onEvent("download_applet_start", true, null)
        // Unlike a version read from info, finAppInfo.frameworkVersion keeps its earlier value
        // when the resolved framework info carries no version.
        infoManager.downloadApplet(finAppInfo.from, applet, finAppInfo.frameworkVersion, object : FinSimpleCallback<File>() {

            override fun onSuccess(file: File) {
                eventListener.onEvent("download_applet_done", true, mapOf("packageSize" to file.length()))

                applet.path = file.absolutePath
                prepareApplet(applet)
                finAppInfo.appPath = applet.path
                // This is the second startApplet call, this time with false. The first, with true,
                // was made when the applet info arrived.
                startApplet(finAppInfo, false)
                launchApplet(finAppInfo)
                storeApplet(applet)
            }

            override fun onError(statusCode: Int, msg: String?) {
                notifyFailure(statusCode, msg ?: "", msg ?: "")
            }
        })
    }

    private fun getAppContext() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            notifyError(
                10001, "", replaceAppName(activity.getString(R.string.fin_applet_network_cannot_connect),
                    finAppConfig.appletText)
            )
            return
        }

        // Missing ids become empty strings, so the orDefault and isBlank calls below run without
        // null checks.
        val appId = finAppInfo.appId ?: ""
        val codeId = finAppInfo.codeId ?: ""
        // This is a var because the server reply can replace it. The request below passes
        // codeId.orDefault(finalAppId), the reverse order of this line.
        var finalAppId = appId.orDefault(codeId)
        finAppInfo.appId = finalAppId
        val appType = finAppInfo.appType
        val cryptInfo = finAppInfo.cryptInfo ?: ""

        eventListener.onEvent("get_applet_info_start", true, null)
        finAppInfoManager.fetchAppletInfoForUser(
            finAppInfo.from,
            host.isComponent(),
            finAppInfo._componentAllowLoadApplet,
            codeId.orDefault(finalAppId),
            finAppInfo.sequence,
            appType,
            cryptInfo,
            null,
            { app ->
                eventListener.onEvent("get_applet_info_done", true, null)

                // A blank id from the server is replaced with the local one, so the app.id!! below
                // cannot throw.
                if (app.id.isNullOrBlank()) {
                    app.id = finalAppId
                }

                finalAppId = app.id!!
                finAppInfo.appId = finalAppId
                finAppInfo.codeId = app.codeId.orDefault(codeId)
                finAppInfo.userId = app.developer
                finAppInfo.developerStatus = app.developerStatus
                finAppInfo.appAvatar = app.icon
                finAppInfo.appDescription = app.description
                finAppInfo.coreDescription = app.coreDescription
                finAppInfo.appTitle = app.name
                finAppInfo.appThumbnail = app.thumbnail
                finAppInfo.appVersion = app.version
                finAppInfo.appVersionDescription = app.versionDescription
                finAppInfo.sequence = app.sequence
                finAppInfo.isGrayVersion = app.inGrayRelease
                finAppInfo.groupId = app.groupId
                finAppInfo.groupName = app.groupName
                finAppInfo.info = app.info
                finAppInfo.createdBy = app.createdBy
                finAppInfo.createdTime = app.createdTime
                finAppInfo.md5 = app.fileMd5
                // loadPackage reads packages to decide whether to skip the download, so this copy
                // has to happen before loadPackage runs.
                finAppInfo.packages = app.packages
                finAppInfo.wechatLoginInfo = app.wechatLoginInfo
                finAppInfo.appTag = app.appTag
                finAppInfo.privacySettingType = app.privacySettingType
                finAppInfo.projectType = app.projectType
                finAppInfo.packageConfig = app.packageConfig
                finAppInfo.ftpkgUrl = app.ftpkgUrl
                finAppInfo.ftpkgSha256 = app.ftpkgSha256
                finAppInfo.preFetchUrl = app.preFetchUrl
                finAppInfo.backgroundFetchUrl = app.backgroundFetchUrl

                // The package and ftpkg flags come from the fetched values, not from whatever
                // finAppInfo held before the request.
                host.finContext.packageManager.setPackagesEnabled(!app.packages.isNullOrEmpty())
                val enabled = finAppInfo.ftpkgUrl.hasText()
                host.finContext.packageManager.setFtpkgEnabled(enabled)
                FtpkgFileManager.setEnabled(finAppInfo.appId, enabled)

                // This tests the appId captured before the request. When the caller gave only a
                // codeId, that codeId is linked to the server's id. For example, appId "" with
                // codeId "c1" and server id "a9" calls updateAppletId("c1", "a9").
                if (appId.isBlank()) {
                    updateAppletId(codeId, finalAppId)
                }

                // startApplet runs here, before the framework fetch and the download, so it
                // happens even if a later step fails.
                startApplet(finAppInfo, true)

                //框架信息
                if (finAppInfo.isOfflineWeb) {
                    loadPackage(app, null)
                } else {
                    // The certificate step below starts right after the framework request is
                    // issued, without waiting for its callbacks. It runs only on this non-offline
                    // path and is keyed by the applet's groupId.
                    frameworkManager.getFrameworkForApplet(finAppInfo.from, app, finStoreConfig, true, onInfo = {
                        loadPackage(app, it)
                    }, onError = { errMsg, errCode ->
                        notifyError(errCode, errMsg, errMsg)
                    })
                    //域名证书下载
                    if (app.isNeedCrt) {
                        fetchDomainCrts(app.groupId)
                    } else {
                        clearDomainCrts(app.groupId)
                    }
                }
            },
            { error ->
                notifyError(error.getErrorLocalCode(activity), error.getErrorTitle(activity), error.getErrorMsg(activity))
            })
    }
}
