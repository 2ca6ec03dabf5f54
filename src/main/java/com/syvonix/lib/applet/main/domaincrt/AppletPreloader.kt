/*
 * Runs the update check for an applet whose launch is driven by DomainCrtManager. onCreate
 * schedules CheckUpdateTask on the main thread 1500 ms later, and the handlers in this package
 * call back into this class. The shared state is `target`, the FinApplet being refreshed:
 * copyFromApplet and updateFrameworkInfo overwrite it and pass it to prepareApplet. Download,
 * apply and failure results reach appletHome through onAppInfoUpdated, onLoadFailure and
 * reportError. The companion decides whether a fetched record is a new version and picks which
 * loader request to make from the app type.
 */
package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.appletinfo.AppletInfoLoader
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.gray.manager.GrayVersionManager
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.io.File

private const val TAG = "CheckUpdateState"

class AppletPreloader(
    host: Host,
    internal val target: FinApplet,
    eventListener: EventListener
) : DomainCrtManager(host, eventListener) {

    /**
     * Returns early when both downMd5 and ftpkgSha256 match the stored framework info, so
     * prepareApplet runs only when the framework changed; a null current info always counts as
     * changed.
     */
    internal fun updateFrameworkInfo(frameworkInfo: FrameworkInfo) {
        val current = target.frameworkInfo
        if (current != null && current.downMd5 == frameworkInfo.downMd5 &&
                current.ftpkgSha256 == frameworkInfo.ftpkgSha256) {
            return
        }
        target.frameworkInfo = frameworkInfo
        prepareApplet(target)
    }

    /**
     * Launches with a callback that reports info success to appletHome and passes hasNewVersion
     * through.
     */
    internal fun launchWithUpdate(appInfo: FinAppInfo, hasNewVersion: Boolean) {
        launch(appInfo) {
            appletHome.onGetAppletInfoSuccess(true, hasNewVersion)
        }
    }

    /**
     * Copies the fetched record into target one field at a time and then prepares it again.
     */
    internal fun copyFromApplet(app: FinApplet) {
        target.requestType = app.requestType
        target.id = app.id
        target.description = app.description
        target.coreDescription = app.coreDescription
        target.appletType = app.appletType
        target.developer = app.developer
        target.developerStatus = app.developerStatus
        target.groupId = app.groupId
        target.groupName = app.groupName
        target.icon = app.icon
        target.info = app.info
        target.name = app.name
        target.thumbnail = app.thumbnail

        target.timeLastUsed = app.timeLastUsed
        target.url = app.url
        // The record's timeLastUsed is replaced by the current time, so target records when this
        // copy happened.
        target.timeLastUsed = System.currentTimeMillis()
        target.version = app.version
        target.versionDescription = app.versionDescription
        target.sequence = app.sequence
        target.fileMd5 = app.fileMd5.nullToEmpty()
        target.apiUrl = app.apiUrl

        // Offline web applets keep their own frameworkInfo.
        if (!target.isOfflineWeb) {
            target.frameworkInfo = app.frameworkInfo
        }

        target.inGrayRelease = app.inGrayRelease
        target.path = app.path
        target.isNeedCrt = app.isNeedCrt
        target.packages = app.packages
        target.createdBy = app.createdBy
        target.createdTime = app.createdTime

        target.wechatLoginInfo = app.wechatLoginInfo
        target.appTag = app.appTag
        target.privacySettingType = app.privacySettingType
        target.projectType = app.projectType
        target.packageConfig = app.packageConfig

        target.extraData = app.extraData
        target.ftpkgSha256 = app.ftpkgSha256
        target.ftpkgUrl = app.ftpkgUrl
        target.preFetchUrl = app.preFetchUrl
        target.backgroundFetchUrl = app.backgroundFetchUrl

        // A null or empty hashcode in the record leaves target's existing hashcode in place.
        if (!app.hashcode.isNullOrEmpty()) {
            target.hashcode = app.hashcode
        }

        prepareApplet(target)

    }

    override fun onCreate() {
        super.onCreate()
        checkUpdate()
    }

    private fun checkUpdate() {
        FLog.d(TAG, "checkUpdate start")
        // The request type is set on target before the delayed task runs, so the task sees it.
        target.requestType = finAppInfo.requestType
        // 延迟1500毫秒后，再检查小程序更新
        MainThreadHandler.getHandler().postDelayed(CheckUpdateTask(this), 1500L)
    }

    /**
     * A null frameworkInfo sends an empty version string. A downloaded file is applied with
     * reload, and a failure goes to handleFailure together with the same framework info.
     */
    internal fun downloadApplet(from: Int, applet: FinApplet, frameworkInfo: FrameworkInfo?) {
        eventListener.onEvent("download_applet_start", false, null)
        val version = frameworkInfo?.version ?: ""
        infoManager.downloadApplet(from, applet, version, object : FinSimpleCallback<File>() {
            override fun onSuccess(result: File) {
                eventListener.onEvent("download_applet_done", false, mapOf("packageSize" to result.length()))
                FLog.d(TAG, "startAppThenCheckUpdate downloadApplet onSuccess")
                applyAndLaunch(applet, result, frameworkInfo, true)
            }

            override fun onError(code: Int, error: String?) {
                handleFailure(code, error.nullToEmpty(), frameworkInfo)
            }
        })
    }

    /**
     * frameworkInfo and path are set on the incoming applet before copyFromApplet, which is how
     * they reach target. A null file keeps the applet's existing path, and only reload=true calls
     * onAppletReady.
     */
    internal fun applyAndLaunch(applet: FinApplet, file: File?, frameworkInfo: FrameworkInfo?, reload: Boolean) {
        if (frameworkInfo != null) {
            applet.frameworkInfo = frameworkInfo
        }
        applet.timeLastUsed = System.currentTimeMillis()
        if (file != null) {
            applet.path = file.absolutePath
        }
        copyFromApplet(applet)
        onAppInfoUpdated(finAppInfo)
        if (reload) {
            appletHome.onAppletReady(target)
        }
    }

    /**
     * Framework info is stored before the failure is reported, so a framework change is kept even
     * when the package failed.
     */
    internal fun handleFailure(code: Int, message: String, frameworkInfo: FrameworkInfo?) {
        if (frameworkInfo != null) {
            updateFrameworkInfo(frameworkInfo)
        }
        // The message serves as both title and text
        onLoadFailure(code, message, message)
    }

    /**
     * Publishes the updated info on the host before telling appletHome that the download
     * succeeded.
     */
    fun onAppInfoUpdated(info: FinAppInfo) {
        host.finAppInfo = info
        appletHome.onDownloadAppletSuccess(true)
    }

    fun onLoadFailure(code: Int, title: String, message: String) {
        appletHome.onDownloadAppletFailure(true, code, title, message)
    }

    internal fun reportError(code: Int, title: String, message: String) {
        appletHome.onGetAppletInfoFailure(true, code, title, message)
    }

    companion object {

        /**
         * Any one difference counts as new. For example, with both versions "2.1", a target with
         * no packages against a record with packages gives true from the first check alone.
         */
        fun hasNewVersion(target: FinApplet, app: FinApplet): Boolean {
            return target.packages.isNullOrEmpty() != app.packages.isNullOrEmpty()
                || target.version != app.version
                || target.fileMd5.nullToEmpty() != app.fileMd5
        }

        /**
         * RELEASE, REVIEW and local-interface applets use fetchAppletInfo with the gray-version
         * configs for their type. Every other type uses fetchAppletInfoForUser with codeId and
         * cryptInfo.
         */
        internal fun loadAppletInfo(
            host: Host,
            loader: AppletInfoLoader,
            app: FinApplet,
            onSuccess: (FinApplet) -> Unit,
            onError: (ApiError) -> Unit) {
            val finAppInfo = host.finAppInfo
            val from = finAppInfo.from
            val isComponent = host.isComponent()
            val componentAllowLoadApplet = finAppInfo._componentAllowLoadApplet
            val appId = finAppInfo.appId.nullToEmpty()
            val codeId = finAppInfo.codeId.nullToEmpty()
            val sequence = finAppInfo.sequence
            val appType = finAppInfo.appType
            val cryptInfo = finAppInfo.cryptInfo.nullToEmpty()
            if (appType == FinAppletType.RELEASE.value || appType == FinAppletType.REVIEW.value || finAppInfo.isLocalInterfaceApplet) {
                loader.fetchAppletInfo(
                    from, isComponent, componentAllowLoadApplet, finAppInfo.isLocalInterfaceApplet,
                    appId, appType, sequence, app, GrayVersionManager.getGrayVersionConfigs(appType.orEmpty()),
                    finAppInfo.startParams, finAppInfo.extraData, onSuccess, onError)
            } else {
                loader.fetchAppletInfoForUser(
                    from, isComponent, componentAllowLoadApplet, codeId, sequence, appType,
                    cryptInfo, null, onSuccess, onError)
            }
        }
    }
}
