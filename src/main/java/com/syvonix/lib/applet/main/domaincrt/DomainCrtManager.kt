package com.syvonix.lib.applet.main.domaincrt

import android.app.Application

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.AppletStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getPageName
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.SdkUtils

import java.io.File

abstract class DomainCrtManager(
    host: Host,
    val eventListener: EventListener
) : AbsFinAppletState(host) {

    private val application: Application by lazy {
        activity.application
    }

    internal val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(application, finAppConfig, this.eventListener)
    }

    val storeManager: StoreManager get() = StoreManager.getInstance(activity.application)

    val appletStore: AppletStore get() = storeManager.appletStore

    /**
     * 同步域名证书
     */
    private fun syncDomainCrts(appletId: String) {
        // The group's stored certificates (StoreManager.parse(appletId), DomainCrtStore's getDomainCrts)
        // and the host's updateDomainCrts name no member in any file; the sync waits, commented.
        // val decodeService = SdkUtils.getSdkCoreManager()

        // // The rewrites apply to the deepCopy result, not to the entry read from the store. With no
        // // stored certs, the host still receives an empty list.
        // val crts = storeManager.parse(appletId).getDomainCrts()?.map {
        //     val domainCrt = it.deepCopy()

        //     domainCrt.domain = domainCrt.domain.orEmpty()
        //         .removePrefix("http://")
        //         .removePrefix("https://")
        //         .substringBefore("/")
        //         .substringBefore(":")
        //         .substringBefore("：")

        //     val encodedCrtNew = domainCrt.crt.orEmpty()

        //     // If decodeKey returns null or blank, the same input is decoded again with
        //     // decodeKeyBySM. Whatever that returns becomes the cert.
        //     domainCrt.crt = decodeService.decodeKey(encodedCrtNew).takeUnless { resKey ->
        //         resKey.isNullOrBlank()
        //     } ?: decodeService.decodeKeyBySM(encodedCrtNew)

        //     domainCrt
        // } ?: emptyList()

        // FLog.d(TAG, "syncDomainCrts \r\n $crts")
        // host.updateDomainCrts(appletId, crts)
    }

    fun openAppletPage(
        subPack: Boolean,
        frameworkVersion: String,
        applet: FinApplet,
        startParams: FinAppInfo.StartParams?,
        callback: FinCallback<File>
    ) {
        val packages = applet.packages

        val mainPack = packages?.find { it?.name == PACK_MAIN }

        val getMainPackByEntryPage = {
            applet.packageConfig?.entryPagePath?.let { entryPagePath ->
                if (entryPagePath.isBlank()) {
                    // A blank entry path gives null, which leads to the main-package fallback
                    // below.
                    null
                } else {
                    packages?.find {
                        it?.pages?.contains(entryPagePath) == true
                    }
                }
            }
        }

        fun download(pkg: Package, packCallback: FinCallback<File>) {
            val packageManager = finContext.packageManager
            // The applet's info (FinApplet.toFinAppInfo names no member; the host's is this applet's).
            val info = finAppInfo
            val dest =
                packageManager.getPackageFile(
                    pkg,
                    info
                )
            // An existing package file is returned as-is and not downloaded again.
            if (dest.exists()) {
                packCallback.onSuccess(dest)
            } else {
                infoManager.downloadSubpackageByInfo(info, pkg, packCallback)
            }
        }

        // The pageURL decides the package. Without one, the package containing the entry page is
        // used.
        val fileName = startParams?.pageURL?.removePrefix("/")?.getPageName()
        if (fileName.isNullOrBlank()) {
            getMainPackByEntryPage()
        } else {
            packages?.find {
                it?.pages?.any { page -> page.getPageName() == fileName } == true
            }
        }?.run {
            // A non-independent subpackage needs the main package first, unless that main package
            // is itself the match.
            if (independent != true && mainPack != null) {
                if (mainPack != this) {
                    // 非独立分包需先下载主包，再下载所在分包
                    return download(mainPack,
                        object : FinSimpleCallback<File>() {
                            override fun onSuccess(dest: File) {
                                download(this@run, callback)
                            }

                            // A failed main-package download does not stop the subpackage
                            // download.
                            override fun onError(statusCode: Int, message: String?) {
                                download(this@run, callback)
                            }
                        }
                    )
                }
            }
            download(this, callback)
        } ?: run {
            if (mainPack == null) {
                callback.onError(
                    CODE_APP_PAGE_NOT_FOND,
                    activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
                )
            } else {
                download(mainPack, callback)
            }
        }
    }

    fun prepareApplet(applet: FinApplet) {
        // Custom avatar and title overwrite the applet before it is saved, so the stored copy
        // carries them.
        if (finAppInfo.customAppAvatar.hasText()) {
            applet.icon = finAppInfo.customAppAvatar
        }
        if (finAppInfo.customAppTitle.hasText()) {
            applet.name = finAppInfo.customAppTitle
        }
        appletStore.saveApplet(applet)
        // Only "release" applets are recorded as used, under the configured userId.
        if (applet.appletType == "release") {
            storeManager.usedAppletStore.saveUsedApplet(applet, finAppConfig.userId)
        }
    }

    fun notifyError(code: Int, title: String, message: String) {
        appletHome.onGetAppletInfoFailure(false, code, title, message)
    }

    fun fetchDomainCrts(appletId: String?) {
        // The group's domain certificates wait, commented: the store's certificate models (DomainCrtReq,
        // DomainCrtListResp, ValidateDomainCrtValue), StoreApi's getDomainCrts and the certificate store's
        // members are in no file.
        // if (appletId.isNullOrEmpty()) {
        //     return
        // }
        // // Local-interface applets never fetch certs.
        // if (finAppInfo.isLocalInterfaceApplet) {
        //     return
        // }

        // val domainCrtStore = storeManager.parse(appletId)
        // // Sends only the SHA-256 of each stored cert and its expired flag, keyed by domain. If two
        // // entries share a domain, toMap keeps the last one.
        // val crtMap = domainCrtStore.getDomainCrts()?.map {
        //     (it.domain.orEmpty()) to ValidateDomainCrtValue(
        //         HashUtils.getSHA256StrJava(it.crt).orEmpty(), it.expired
        //     )
        // }?.toMap()
        // FLog.d(TAG, "getDomainCrts \r\n $crtMap")
        // val request =
        //     ApiClientProvider.getApiClient().getDomainCrts(
        //         gSon.t(finStoreConfig),
        //         DomainCrtReq(appletId, crtMap).apply {
        //             // The sign is computed after the map is attached, so it covers the request as
        //             // built.
        //             generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        //         }
        //     )

        // request.a(object : d_2<ApiResponse<String>> {

        //     override fun onFailure(call: b_2<ApiResponse<String>>, t: Throwable) {
        //         FLog.d(TAG_REST, "request onFailure:${t.localizedMessage}")
        //         FLog.e(
        //             TAG,
        //             "Service exception，domain cert request failed  ${t.localizedMessage} "
        //         )
        //     }

        //     override fun onResponse(
        //         call: b_2<ApiResponse<String>>,
        //         response: l_2<ApiResponse<String>>
        //     ) {
        //         if (response.d()) {
        //             val responseString = (response.a() as ApiResponse<String>).apply {
        //                 FLog.d(TAG, "getDomainCrts \r\n $this")
        //             }.data

        //             if (responseString.isNullOrBlank()) {
        //                 return
        //             }

        //             // Response data is decoded with decodeKey only. A blank result aborts before
        //             // anything is saved or synced.
        //             val decodedString = SdkUtils.getSdkCoreManager().decodeKey(responseString)

        //             if (decodedString.isNullOrBlank()) {
        //                 return
        //             }
        //             val domainCrtListResp = try {
        //                 gSon.i(decodedString, DomainCrtListResp::class.java)
        //             } catch (e: Exception) {
        //                 e.printStackTrace()
        //                 return
        //             } ?: return

        //             domainCrtListResp.domains?.map {
        //                 DomainCrt(
        //                     appletId,
        //                     it.domain.orEmpty(),
        //                     it.crt.orEmpty(),
        //                     it.expired ?: false
        //                 )
        //             }?.let {
        //                 // A blank cert from the server deletes that domain's entry. Any other cert
        //                 // is saved.
        //                 it.forEach { domainCrt ->
        //                     if (domainCrt.crt.isNullOrBlank()) {
        //                         domainCrtStore.delete(domainCrt.domain)
        //                     } else {
        //                         domainCrtStore.saveDomainCrt(domainCrt)
        //                     }
        //                 }
        //             }
        //             // Runs only after a decoded, parsed response, even if it held no domains.
        //             // Failure paths only log.
        //             syncDomainCrts(appletId)
        //         } else {
        //             FLog.d(TAG_REST, "response is not successful:$response")
        //             val apiError = ApiError.convert(response)
        //             val errorMsg = apiError.errorMsg.takeIf {
        //                 it.orEmpty().isNotBlank()
        //             } ?: apiError.bodyError

        //             FLog.e(
        //                 TAG,
        //                 "Service exception，domain cert request failed  ${Throwable(errorMsg).localizedMessage} "
        //             )
        //         }
        //     }

        // })
    }

    fun startApplet(
        finAppInfo: FinAppInfo,
        showCustom: Boolean
    ) {
        launch(finAppInfo) {
            appletHome.onGetAppletInfoSuccess(false, false)
            if (showCustom) {
                FinAppProcessClient.appletLoadingCallback?.let { appletLoadingCallback ->
                    if (appletLoadingCallback.shouldShowCustomContent(finAppInfo)) {
                        // showCustomContent is posted to the UI thread, and only when the callback
                        // accepts this applet.
                        activity.runOnUiThread {
                            appletLoadingCallback.showCustomContent(
                                finAppInfo, activity, FinAppProcessClient.AppletCustomContentHandler()
                            )
                        }
                    }
                }
            }
        }
    }

    fun startAppletWith(finAppInfo: FinAppInfo, finApplet: FinApplet) {
        launch(finAppInfo) {
            appletHome.onAppletReady(finApplet)
        }
    }

    open fun launchApplet(finAppInfo: FinAppInfo) {
        host.finAppInfo = finAppInfo
        appletHome.onDownloadAppletSuccess(false)

    }

    open fun notifyFailure(code: Int, title: String, message: String) {
        appletHome.onDownloadAppletFailure(
            false, code, title, message
        )
    }

    fun updateAppletId(appletId: String, oldAppletId: String) {
        // The main-process call waits, commented: the SDK's manager keeps its running applets by the
        // id the screen was opened with, and nothing tells which record an id change renames.
        // host.invokeIpcApi("updateAppletId") {
        //     // Exceptions from the IPC call are printed and swallowed. The block always returns
        //     // null.
        //     try {
        //         it.updateAppletId(appletId, oldAppletId)
        //     } catch (e: Exception) {
        //         e.printStackTrace()
        //     }
        //     null
        // }
    }


    /**
     * 清除域名证书并重新同步
     */
    fun clearDomainCrts(appletId: String?) {
        // The clearing waits, commented, with the certificate store's members (parse, getDomainCrts, clear:
        // in no file).
        // if (appletId.isNullOrEmpty()) {
        //     return
        // }

        // val domainCrtStore = storeManager.parse(appletId)
        // val domainCrts = domainCrtStore.getDomainCrts()
        // FLog.d(TAG, "clearDomainCrts $domainCrts")
        // // Clears and re-syncs only when entries exist. An empty store pushes nothing to the host.
        // if (!domainCrts.isNullOrEmpty()) {
        //     domainCrtStore.clear()
        //     syncDomainCrts(appletId)
        // }
    }

    companion object {
        private const val TAG = "DownloadState"
        private const val TAG_REST = "RestUtil"
        private const val PACK_MAIN = "__APP__"
        private const val CODE_APP_PAGE_NOT_FOND = 13001
    }

}
