/*
 * Copies a stored FinApplet record into the shared finAppInfo when the state is created, then
 * launches the applet from it. If the info is marked offline web, or the framework for the
 * applet's version is already on disk, it launches at once. Otherwise it asks the frameworkManager
 * for the framework and launches only from the success callback, turning a failure into an error
 * screen. The applet record is stored at the end of getAppContext, whichever branch ran.
 */
package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.domaincrt.DomainCrtManager
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.utils.ActivityUtils

internal class AppInfoLoadState(
    host: Host,
    private val applet: FinApplet,
    listener: EventListener
) : DomainCrtManager(host, listener) {

    /**
     * fillAppInfo runs first, so finAppInfo already carries the applet's fields when requestType
     * is copied and when launch reads finAppInfo.
     */
    private fun getAppContext() {
        fillAppInfo()

        // requestType flows the other way, from finAppInfo into the applet, so the record stored
        // by storeApplet below keeps it.
        applet.requestType = finAppInfo.requestType

        if (finAppInfo.isOfflineWeb) {
            openOfflineWeb(finAppInfo)
        } else if (ActivityUtils.isFrameworkExists(activity, finStoreConfig.storeName, applet.frameworkVersion ?: "")) {
            openOfflineWeb(finAppInfo)
        } else {
            // Launch happens only in the success callback, which first puts the returned framework
            // info on finAppInfo; storeApplet below is not tied to either callback.
            frameworkManager.getFrameworkForApplet(
                finAppInfo.from,
                applet,
                finStoreConfig,
                false,
                finAppInfo.extraData,
                {
                    finAppInfo.frameworkInfo = it
                    openOfflineWeb(finAppInfo)
                },
                { message, code ->
                    val apiError = ApiError.withError(message, code)
                    // On failure the applet is not launched; the ApiError supplies the localized
                    // code, title and message for notifyError.
                    notifyError(
                        apiError.getErrorLocalCode(activity),
                        apiError.getErrorTitle(activity),
                        apiError.getErrorMsg(activity)
                    )
                }
            )
        }
        storeApplet(applet)
    }

    /**
     * Every launch path comes through here, and the block reports both info and download success
     * to appletHome with the same false flags.
     */
    private fun openOfflineWeb(finAppInfo: FinAppInfo) {
        launch(finAppInfo) {
            appletHome.onGetAppletInfoSuccess(false, false)
            appletHome.onDownloadAppletSuccess(false)
        }
    }

    /**
     * Each field is overwritten from the applet, so any value set earlier on finAppInfo for these
     * fields is replaced, nulls included.
     */
    private fun fillAppInfo() {
        finAppInfo.appId = applet.id
        finAppInfo.codeId = applet.codeId
        finAppInfo.appType = applet.appletType
        finAppInfo.userId = applet.developer
        finAppInfo.developerStatus = applet.developerStatus
        finAppInfo.appPath = applet.path
        finAppInfo.appAvatar = applet.icon
        finAppInfo.appDescription = applet.description
        finAppInfo.coreDescription = applet.coreDescription
        finAppInfo.appTitle = applet.name
        finAppInfo.appThumbnail = applet.thumbnail
        finAppInfo.appVersion = applet.version
        finAppInfo.appVersionDescription = applet.versionDescription
        finAppInfo.sequence = applet.sequence
        finAppInfo.isGrayVersion = applet.inGrayRelease
        finAppInfo.groupId = applet.groupId
        finAppInfo.groupName = applet.groupName
        finAppInfo.info = applet.info
        finAppInfo.frameworkVersion = applet.frameworkVersion
        finAppInfo.frameworkInfo = applet.frameworkInfo
        finAppInfo.createdBy = applet.createdBy
        finAppInfo.createdTime = applet.createdTime
        finAppInfo.md5 = applet.fileMd5
        finAppInfo.packages = applet.packages
        finAppInfo.wechatLoginInfo = applet.wechatLoginInfo
        finAppInfo.appTag = applet.appTag
        finAppInfo.privacySettingType = applet.privacySettingType
        finAppInfo.projectType = applet.projectType
        finAppInfo.packageConfig = applet.packageConfig
        finAppInfo.ftpkgSha256 = applet.ftpkgSha256
        finAppInfo.ftpkgUrl = applet.ftpkgUrl
        finAppInfo.preFetchUrl = applet.preFetchUrl
        finAppInfo.backgroundFetchUrl = applet.backgroundFetchUrl
    }


    /**
     * super.onCreate runs before getAppContext, so the load starts only after the base state has
     * done its own creation.
     */
    override fun onCreate() {
        super.onCreate()
        getAppContext()
    }

    companion object
}
