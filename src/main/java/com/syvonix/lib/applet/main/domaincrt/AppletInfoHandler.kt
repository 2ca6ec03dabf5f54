/*
 * Handles a successfully fetched applet record. It first resets the host's error flag and
 * refreshes the host on the UI thread. It then copies the returned fields into the shared
 * FinAppInfo and into the preloader's target, and fetches or clears the group's domain
 * certificates. After launching with the update flag, offline web applets apply or download a new
 * version and stop there. Other applets first discard an empty cached framework archive, then ask
 * the framework manager for framework info: results go to FrameworkInfoHandler and failures go to
 * ErrorLogger.
 */
package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.framework.FrameworkUtils
import com.syvonix.lib.applet.main.state2.ErrorState
import com.syvonix.lib.applet.main.state2.FailureState
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ActivityUtils

private const val TAG = "CheckUpdateState"

internal class AppletInfoHandler(
    private val preloader: AppletPreloader
) : Function1<FinApplet, Unit> {

    override fun invoke(app: FinApplet) {
        FLog.d(TAG, "startAppThenCheckUpdate getAppletInfo onSuccess")

        val state = preloader.eventQueue.getCurrentState()
        // The error flag stays set when the event queue is already in FailureState or ErrorState,
        // so a late success does not clear an earlier failure.
        val hasError = state is FailureState || state is ErrorState
        preloader.host.updateErrorState(hasError)
        preloader.activity.runOnUiThread { preloader.host.refresh() }

        preloader.eventListener.onEvent("get_applet_info_done", false, null)

        val finAppInfo = preloader.finAppInfo
        finAppInfo.info = app.info
        finAppInfo.wechatLoginInfo = app.wechatLoginInfo

        finAppInfo.appTag = app.appTag
        finAppInfo.backgroundFetchUrl = app.backgroundFetchUrl
        finAppInfo.preFetchUrl = app.preFetchUrl
        finAppInfo.privacySettingType = app.privacySettingType

        with(preloader.target) {
            info = app.info
            icon = app.icon
            groupName = app.groupName
            name = app.name
            isNeedCrt = app.isNeedCrt
            developerStatus = app.developerStatus
            wechatLoginInfo = app.wechatLoginInfo
            appTag = app.appTag
            backgroundFetchUrl = app.backgroundFetchUrl
            preFetchUrl = app.preFetchUrl
            privacySettingType = app.privacySettingType
        }

        // The copy above leaves packages, version and fileMd5 untouched, so this comparison still
        // sees the target's old values of those fields.
        val hasNewVersion = AppletPreloader.hasNewVersion(preloader.target, app)
        // The fetched hashcode is adopted here only when the version is unchanged; with a new
        // version, copyFromApplet sets it once the new package is applied.
        if (!app.hashcode.isNullOrEmpty() && !hasNewVersion) {
            preloader.target.hashcode = app.hashcode
        }
        preloader.prepareApplet(preloader.target)
        // isNeedCrt decides whether the group's domain certificates are fetched or cleared.
        if (app.isNeedCrt) {
            preloader.fetchDomainCrts(app.groupId)
        } else {
            preloader.clearDomainCrts(app.groupId)
        }

        FLog.d(TAG, "applet checkUpdate,${app.id},hasNewVersion:$hasNewVersion")

        preloader.launchWithUpdate(finAppInfo, hasNewVersion)

        if (finAppInfo.isOfflineWeb) {
            // 检查是否有新版本
            if (hasNewVersion) {
                // A non-empty packages list lets the applet be applied directly without a file;
                // otherwise the whole package is downloaded first.
                if (!app.packages.isNullOrEmpty()) {
                    preloader.applyAndLaunch(app, null, null, true)
                } else {
                    preloader.downloadApplet(finAppInfo.from, app, null)
                }
            }
            // Offline web applets never reach the framework request below, with or without a new
            // version.
            return
        }

        val frameworkInfo = finAppInfo.frameworkInfo
        // Only when the current framework info names a package URL is the cached archive for that
        // version checked.
        if (frameworkInfo?.ftpkgUrl.hasText()) {
            val storeName = preloader.finStoreConfig.storeName
            val frameworkVersion = preloader.finAppInfo.frameworkInfo?.version.orEmpty()
            val frameworkFile = ActivityUtils.getFrameworkArchiveFile(preloader.activity,
                storeName, frameworkVersion, 0, true)
            // An empty framework file is discarded together with its cached framework
            if (frameworkFile.length() <= 0L) {
                frameworkFile.delete()
                FrameworkUtils.deleteFramework(preloader.activity, storeName, frameworkVersion)
                ActivityUtils.getFrameworkVersionDir(preloader.activity, storeName, frameworkVersion).delete()
            }
        }

        // The handler carries hasNewVersion and the fetched record, so the update decision is made
        // once the framework info arrives.
        preloader.frameworkManager.getFrameworkForApplet(
            preloader.finAppInfo.from, app,
            preloader.finStoreConfig,
            false,
            preloader.finAppInfo.extraData,
            FrameworkInfoHandler(preloader, hasNewVersion, app),
            ErrorLogger)
    }

}
