/*
 * Loads an applet for the host: after a connectivity check, a ParallelGetter runs tasks that fetch
 * the applet's info, download its package and, when needed, fetch its framework. The info task
 * copies the server's metadata into finAppInfo and sets the package, ftpkg and domain certificate
 * state. The download and framework tasks report through the getter's callbacks and call countDown
 * on their latch on every outcome. When the getter succeeds, the framework info and package path
 * go onto finAppInfo and the applet. The applet is then started either as subpackaged or fully
 * prepared and launched, and is always stored.
 */
package com.syvonix.lib.applet.main.domaincrt

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.framework.FrameworkUtils
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.gray.manager.GrayVersionManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.LoadResult
import com.syvonix.lib.applet.main.loader.ParallelGetter
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.replaceAppName
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.utils.ActivityUtils
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Download state for an applet. applet is the locally cached copy and may be null; its hashcode
 * decides whether a download is skipped, and it is passed to fetchAppletInfo.
 */
class NormalDownloadState(
        host: Host,
        private val applet: FinApplet?,
        listener: EventListener
) : DomainCrtManager(host, listener) {

    companion object {
        private const val TAG = "NormalDownloadState"
    }

    override fun onCreate() {
        super.onCreate()
        // Loading starts only after the base class's onCreate has run.
        loadApplet()
    }

    private fun loadApplet() {
        // With no network, error 10001 is reported with an empty title and no task is started.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            val error = activity.getString(R.string.fin_applet_network_cannot_connect)
                    .let { replaceAppName(it, finAppConfig.appletText) }
            notifyError(10001, "", error)
            return
        }
        // The info and download tasks are always set; the framework task is added only further
        // down, once the local framework has been checked.
        val parallelGetter = ParallelGetter(host)
                .setAppletInfoTask(PreGetAppletInfoTask(
                        appId = finAppInfo.appId.nullToEmpty(),
                        appType = finAppInfo.appType,
                        sequence = finAppInfo.sequence,
                        grayAppletVersionConfigs = GrayVersionManager.getGrayVersionConfigs(finAppInfo.appType.orEmpty())
                ))
                .setDownloadTask(object : ParallelGetter.DownloadTask() {
                    override fun doDownload(
                            applet: FinApplet,
                            callback: ParallelGetter.DownloadCallback,
                            countDownLatch: CountDownLatch) {

                        // Skip the download when the cached applet has the same hashcode
                        if (this@NormalDownloadState.applet?.hashcode.hasText()
                                && this@NormalDownloadState.applet?.hashcode == applet.hashcode) {
                            // AppletStats(false, null) marks the applet as not subpackaged and
                            // carries no file, so the success handler leaves applet.path as it was
                            // fetched.
                            callback.onResult(LoadResult(
                                    ParallelGetter.AppletStats(false, null), null))
                            countDownLatch.countDown()
                            return
                        }
                        eventListener.onEvent("download_applet_start", true, null)
                        infoManager.downloadApplet(finAppInfo.from, applet, applet.frameworkVersion, object : FinSimpleCallback<File>() {

                            override fun onError(code: Int, error: String?) {
                                FLog.d(TAG, "downloadApplet onFailure code:$code error:$error")
                                // A null error message gives a null apiError, so the failure is
                                // reported with local code 9000 and an empty title and message.
                                val apiError = error?.let { ApiError.withError(it, code) }
                                notifyFailure(apiError?.getErrorLocalCode(activity) ?: 9000,
                                        apiError?.getErrorTitle(activity).nullToEmpty(),
                                        apiError?.getErrorMsg(activity).nullToEmpty())
                                callback.onResult(LoadResult(null, apiError))
                                countDownLatch.countDown()
                            }

                            override fun onSuccess(file: File) {
                                FLog.d(TAG, "downloadApplet onSuccess")
                                // packageSize is the downloaded file's length in bytes.
                                eventListener.onEvent("download_applet_done", true, mapOf("packageSize" to file.length()))
                                callback.onResult(LoadResult(ParallelGetter.AppletStats(false, file), null))
                                countDownLatch.countDown()
                            }
                        })
                    }
                })

        val frameworkInfo: FrameworkInfo?
        val frameworkUpToDate: Boolean
        // A forced update or a local-interface applet ignores any cached framework, so the
        // framework task below is always scheduled.
        if (finAppInfo.isForceUpdate || finAppInfo.isLocalInterfaceApplet) {
            frameworkInfo = null
            frameworkUpToDate = false
        } else {
            val storeName = finStoreConfig.storeName
            val info = FrameworkUtils.loadFrameworkInfo(activity, storeName)
            frameworkInfo = info
            // True only when framework info was loaded and a framework with that version exists
            // for the store. Null info gives false, and a null version is checked as an empty
            // string.
            frameworkUpToDate = info?.let {
                ActivityUtils.isFrameworkExists(activity, storeName, it.version.orEmpty())
            } ?: false
        }

        // For example, with no forced update, info loaded and its version present on disk, the
        // known info is handed to the getter and no framework fetch runs. A missing or outdated
        // framework schedules the fetch instead.
        if (finAppInfo.isForceUpdate || frameworkInfo == null || !frameworkUpToDate) {
            parallelGetter.setFrameworkTask(object : ParallelGetter.FrameworkTask<FinApplet>() {
                override fun doExecute(applet: FinApplet, callback: ParallelGetter.FrameworkCallback, countDownLatch: CountDownLatch) {
                    frameworkManager.getFrameworkForApplet(finAppInfo.from, applet, finStoreConfig, true, finAppInfo.extraData, { frameworkInfo ->
                        run {
                            FLog.d(TAG, "getFramework onSuccess")
                            // The fetched framework is put on finAppInfo before the getter is told
                            // of success.
                            finAppInfo.frameworkInfo = frameworkInfo
                            callback.onSuccess(LoadResult(frameworkInfo, null))
                            countDownLatch.countDown()
                        }
                    }, { error, code ->
                        val apiError = ApiError.withError(error, code)
                        // A framework failure is reported through notifyError, while a download
                        // failure goes through notifyFailure.
                        notifyError(apiError.getErrorLocalCode(activity),
                                apiError.getErrorTitle(activity),
                                apiError.getErrorMsg(activity))
                        callback.onFailure(LoadResult(null, apiError))
                        countDownLatch.countDown()
                    })
                }
            })
        } else {
            parallelGetter.setFrameworkInfo(frameworkInfo)
        }

        parallelGetter.start(object : ParallelGetter.ResultListener {
            // onPartialError reports through notifyFailure, while onError reports through
            // notifyError. What separates the two cases is decided inside ParallelGetter.
            override fun onPartialError(apiError: ApiError) {
                FLog.d(TAG, "onGetAppletException $apiError")
                notifyFailure(apiError.getErrorLocalCode(activity),
                        apiError.getErrorTitle(activity),
                        apiError.getErrorMsg(activity))
            }

            override fun onError(apiError: ApiError) {
                FLog.d(TAG, "onGetFrameworkException $apiError")
                notifyError(apiError.getErrorLocalCode(activity),
                        apiError.getErrorTitle(activity),
                        apiError.getErrorMsg(activity))
            }

            override fun onSuccess(applet: FinApplet, info: FrameworkInfo?, stats: ParallelGetter.AppletStats) {
                // Offline web applets always get a framework version of "0.0.0", whatever
                // framework info was passed in.
                if (finAppInfo.isOfflineWeb) {
                    finAppInfo.frameworkInfo = FrameworkInfo(version = "0.0.0")
                } else {
                    finAppInfo.frameworkInfo = info
                }
                applet.frameworkInfo = finAppInfo.frameworkInfo
                // The version the loader and the unzip step read is the one of the framework fetched.
                finAppInfo.frameworkInfo?.version?.let { finAppInfo.frameworkVersion = it }
                // A file is present only when the package was actually downloaded. In the
                // hashcode-match case the path keeps the value from the fetched applet.
                stats.file?.let {
                    applet.path = it.absolutePath
                    finAppInfo.appPath = applet.path
                }
                // A subpackaged applet goes through startAppletWith. Otherwise it is prepared,
                // started with false and launched, in that order.
                if (stats.isSubPackaged) {
                    startAppletWith(finAppInfo, applet)
                } else {
                    prepareApplet(applet)
                    startApplet(finAppInfo, false)
                    launchApplet(finAppInfo)
                }
                // The applet is stored on both branches, after it has been started.
                storeApplet(applet)
            }
        })
    }

    /**
     * Info task for the getter. It holds the id, type, sequence and gray-release configs taken
     * from finAppInfo when the getter was built.
     */
    internal inner class PreGetAppletInfoTask(
            private val appId: String,
            private val appType: String?,
            private val sequence: Int?,
            private val grayAppletVersionConfigs: List<GrayAppletVersionConfig>?
    ) : ParallelGetter.AppletInfoTask<FinApplet, ApiError>() {

        override fun fetch(onSuccess: (FinApplet) -> Unit, onFailure: (ApiError) -> Unit) {
            eventListener.onEvent("get_applet_info_start", true, null)
            // The cached applet from the outer class is passed along with the request, together
            // with the component flags and start parameters.
            finAppInfoManager.fetchAppletInfo(finAppInfo.from, host.isComponent(), finAppInfo._componentAllowLoadApplet, finAppInfo.isLocalInterfaceApplet, appId, appType, sequence, applet, grayAppletVersionConfigs, finAppInfo.startParams, finAppInfo.extraData, { applet ->
                FLog.d(TAG, "setPreGetAppletInfoTask onSuccess ")
                eventListener.onEvent("get_applet_info_done", true, null)
                // If the server returns no id, the id that was requested is kept.
                finAppInfo.appId = applet.id ?: appId
                finAppInfo.codeId = applet.codeId
                finAppInfo.userId = applet.developer
                finAppInfo.developerStatus = applet.developerStatus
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
                finAppInfo.createdBy = applet.createdBy
                finAppInfo.createdTime = applet.createdTime
                finAppInfo.md5 = applet.fileMd5
                finAppInfo.packages = applet.packages
                finAppInfo.wechatLoginInfo = applet.wechatLoginInfo
                finAppInfo.appTag = applet.appTag
                finAppInfo.privacySettingType = applet.privacySettingType
                finAppInfo.projectType = applet.projectType
                finAppInfo.packageConfig = applet.packageConfig
                finAppInfo.extraData = applet.extraData
                finAppInfo.ftpkgUrl = applet.ftpkgUrl
                finAppInfo.ftpkgSha256 = applet.ftpkgSha256
                finAppInfo.preFetchUrl = applet.preFetchUrl
                finAppInfo.backgroundFetchUrl = applet.backgroundFetchUrl
                // Package support is switched on only when the fetched applet lists at least one
                // package.
                host.finContext.packageManager.setPackagesEnabled(!applet.packages.isNullOrEmpty())
                // ftpkg is enabled exactly when ftpkgUrl has text. The same flag goes to the
                // package manager and, keyed by appId, to FtpkgFileManager.
                val ftpkgEnabled = finAppInfo.ftpkgUrl.hasText()
                host.finContext.packageManager.setFtpkgEnabled(ftpkgEnabled)
                FtpkgFileManager.setEnabled(finAppInfo.appId, ftpkgEnabled)
                // This first start runs with true as soon as the info arrives, before the download
                // or framework finish; the full launch path later calls startApplet with false.
                startApplet(finAppInfo, true)
                // Domain certificates for the applet's group are fetched when the applet needs
                // them and cleared otherwise.
                if (applet.isNeedCrt) {
                    fetchDomainCrts(applet.groupId)
                } else {
                    clearDomainCrts(applet.groupId)
                }
                // The getter is told of success only after finAppInfo and the package flags have
                // been updated.
                onSuccess(applet)
            }, { e ->
                notifyError(e.getErrorLocalCode(activity),
                        e.getErrorTitle(activity),
                        e.getErrorMsg(activity))
                // An info failure is reported through notifyError before the getter is told of the
                // failure.
                onFailure(e)
            })
        }
    }
}
