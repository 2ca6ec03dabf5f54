/*
 * Fetches framework metadata for a store, decides whether a matching framework is already
 * installed, and otherwise downloads, verifies and installs it. Callers enter through
 * getFramework, getFrameworkForApplet or preloadFramework, and all three lead to
 * fetchFrameworkInfo, which reads the metadata from a local-interface handler, the encrypted API
 * or the plain API. prepareFrameworkDownload then runs FrameworkUpdateChecker on a new thread and,
 * when an update is needed, queues a keyed download. The download takes either the ftpkg path
 * (unzipFtpkgFramework, then decompressFramework) or the zip path (downloadStreamFramework,
 * afterStreamDownloaded, then unzipFramework). Work on the same archive is serialised by a monitor
 * on the interned path string and by a ".lock" file lock, and every outcome ends in exactly one
 * branch of the caller's callback.
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.handler.loader.AppletHandlerLoader
import com.syvonix.lib.applet.report.ReportEventStore
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.addLogInterceptor
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.passThrough
import com.syvonix.lib.applet.modules.ext.addDefaultHeaders
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.request.KeyedRequest
import com.syvonix.lib.applet.network.download.KeyedRequestQueue
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.utils.SdkUtils
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.CloseUtils
import com.syvonix.lib.applet.utils.CommonFileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * application supplies string resources and framework file locations. config is the app-level
 * configuration that supplies the debug flag and the local-interface handler class; several
 * methods take a FinStoreConfig parameter also named config, which shadows it. Every use of
 * tracker is null-safe, so leaving it out only turns off event reporting.
 */
internal class FrameworkManager(
        private val application: Application,
        private val config: FinAppConfig,
        private val tracker: EventListener? = null
) {

    /**
     * TAG is also read by the nested FrameworkUpdateChecker, which can see this private companion
     * because it is nested in the same class.
     */
    private companion object {
        const val TAG = "FrameworkManager"
    }

    /**
     * Built lazily on the first download and then shared by every download. The connect, read and
     * write timeouts are each 100 seconds, so a stalled transfer fails only after that long. The
     * logging interceptor depends on the app's debug mode.
     */
    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
                .connectTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(100L, TimeUnit.SECONDS)
                .writeTimeout(100L, TimeUnit.SECONDS)
        builder.addLogInterceptor(config.isDebugMode)
                .passThrough()
                .build()
    }

    /**
     * 保存下载的 ftpkg 框架文件并解压
     */
    @Throws(IOException::class)
    private fun unzipFtpkgFramework(
            storeConfig: FinStoreConfig,
            info: FrameworkInfo,
            response: Response,
            version: String,
            isLocalStore: Boolean,
            callback: FinSimpleCallback<Any?>
    ) {
        // This is the ftpkg path. It writes the response body to the archive file while holding a
        // file lock, verifies the result, then calls decompressFramework on the same thread while
        // still inside the lock. Every exit reports through callback. A missing body fails with
        // code 12023 before any file is touched.
        val responseBody = response.body()
        if (responseBody == null) {
            FLog.e(TAG, "downloadAndUnzipStreamFramework fail: response body is null")
            callback.onError(
                12023,
                application.getString(R.string.fin_applet_error_code_download_framework_file_failed)
            )
            return
        }
        // The final argument is true here and false on the zip and local-interface paths, so the
        // two formats ask ActivityUtils for their archive file differently.
        val file = ActivityUtils.getFrameworkArchiveFile(
                application,
                storeConfig.storeName,
                info.version,
                info.sequence,
                true
        )
        // These are declared outside the try so that the finally block can release the lock and
        // close the file on every exit path.
        var lock: FileLock? = null
        var raf: RandomAccessFile? = null
        try {
            // The lock file sits beside the archive, for example "<archive>.lock".
            // FileChannel.lock blocks until it gets an exclusive lock, which keeps separate
            // processes from writing the same archive at once. Within one JVM, an overlapping lock
            // on the same file throws instead of waiting, and the synchronized block in
            // downloadAndUnzipFramework keeps threads from reaching this point together.
            val fileLock = File("${file.absolutePath}.lock")
            raf = RandomAccessFile(fileLock, "rw")
            try {
                // If locking throws, the error is logged, raf is closed and lock stays null, and
                // the method goes on to the existence check and write without holding the lock.
                lock = raf.channel.lock()
            } catch (e: Throwable) {
                e.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipFtpkgFramework fileLock error", e)
                CloseUtils.closeQuietly(raf)
            }

            // This check runs after the lock is taken, so it sees any copy that another holder
            // finished while this call was waiting. If both the archive and the installed version
            // exist, the body is closed unread and success is reported at once.
            val hasFramework =
                    ActivityUtils.isFrameworkExists(
                            application,
                            storeConfig.storeName,
                            info.version
                    )
            //已经存在该版本框架，直接回调成功
            if (file.exists() && hasFramework) {
                responseBody.close()
                callback.onSuccess(null)
                return
            }
            // The body is copied through an 8192-byte buffer (2 × 1024 × 4). Both use blocks close
            // their streams even if a read or write throws, and the outer catch then deletes the
            // partial file.
            responseBody.byteStream().use { inputStream ->
                FileOutputStream(file).use { fileOutputStream ->
                    val buffer = ByteArray(2 * 1024 * 4)

                    var len: Int
                    while ((inputStream.read(buffer).also {
                                len = it
                            }) != -1) {
                        fileOutputStream.write(buffer, 0, len)
                    }
                    fileOutputStream.flush()
                }
            }

            // A missing or zero-length file is deleted and reported with code 12023. If a SHA-256
            // is expected, a mismatch deletes the file and reports code 12020. When no hash is
            // given, the downloaded file is accepted without checking it.
            if (!file.exists() || file.length() <= 0) {
                FLog.e(TAG, "downloadAndUnzip Ftpkg Framework fail! File is empty or does not exist")
                file.delete()
                callback.onError(
                    12023,
                    application.getString(R.string.fin_applet_error_code_download_framework_file_failed)
                )
                return
            } else if (info.ftpkgSha256.hasText()) {
                val ftpkgMd5 = CommonFileUtils.getFileSha256(file)
                if (ftpkgMd5 != info.ftpkgSha256) {
                    FLog.e(TAG, "downloadAndUnzip ftpkg Framework fail! sha256 invalid. Expected: ${info.ftpkgSha256}, Got: $ftpkgMd5")
                    file.delete()
                    callback.onError(
                        12020,
                        application.getString(R.string.fin_applet_framework_md5_failed)
                    )
                    return
                }
            }
            // Decompression runs synchronously while the file lock is still held, so a second
            // writer cannot replace the archive in the middle of extraction.
            decompressFramework(storeConfig, info, file, isLocalStore, callback)
        } catch (t: Throwable) {
            // This catches any Throwable thrown while locking, copying, hashing or decompressing.
            // It deletes the archive and reports the generic download failure with code 12023.
            FLog.e(TAG, "downloadAndUncompress Ftpkg Framework error", t)
            file.delete()
            callback.onError(
                12023,
                application.getString(R.string.fin_applet_error_code_download_framework_file_failed)
            )
        } finally {
            // The lock is released before the RandomAccessFile that owns its channel is closed.
            // closeQuietly also runs when raf was already closed after a failed lock attempt.
            lock?.close()
            CloseUtils.closeQuietly(raf)
        }
    }

    /**
     * Extracts an ftpkg archive into the store's directory for this version through the SDK core's
     * makeDecompress. A return value of 0 is treated as success and any other value as an unzip
     * failure with code 13006.
     */
    private fun decompressFramework(storeConfig: FinStoreConfig,
                                    info: FrameworkInfo,
                                    file: File,
                                    isLocalStore: Boolean,
                                    callback: FinSimpleCallback<Any?>) {
        tracker?.onEvent("unzip_framework_start", isLocalStore, null)

        val targetPath = ActivityUtils.getFrameworkVersionDir(application, storeConfig.storeName, info.version)

        val finCipLoadDir = SdkUtils.getSdkCoreManager().makeDecompress(file.absolutePath, targetPath.absolutePath)

        // On success, the marker file and the saved framework info are both written before the
        // callback fires, so a caller that reacts to onSuccess finds them already on disk.
        if (finCipLoadDir == 0) {
            tracker?.onEvent(
                    "unzip_framework_done",
                    isLocalStore,
                    mapOf("packageSize" to 0L)
            )

            //保存版本信息和保存框架信息
            FrameworkUtils.createMarkerFile(application, storeConfig.storeName, info.version, null)
            FrameworkUtils.saveFrameworkInfo(application, storeConfig.storeName, info)
            callback.onSuccess(null)
        } else {
            //FinCIP解压失败
            callback.onError(
                13006,
                application.getString(R.string.fin_applet_framework_unzip_failed)
            )
        }
    }

    /**
     * Installs a zip archive on the zip and local-interface paths. installFrameworkSync blocks, so
     * the callback fires on the thread that called this method. The flag named isLocalStore is the
     * caller's reportTrack value and is used only for the tracker events.
     */
    private fun unzipFramework(
            storeConfig: FinStoreConfig,
            info: FrameworkInfo,
            file: File,
            isLocalStore: Boolean,
            callback: FinSimpleCallback<Any?>
    ) {
        tracker?.onEvent("unzip_framework_start", isLocalStore, null)
        val success = FrameworkUtils.installFrameworkSync(application, storeConfig, file, info)
        if (success) {
            tracker?.onEvent(
                    "unzip_framework_done",
                    isLocalStore,
                    mapOf("packageSize" to 0L)
            )
            callback.onSuccess(null)
        } else {
            callback.onError(
                13006,
                application.getString(R.string.fin_applet_framework_unzip_failed)
            )
        }
    }

    /**
     * If saved framework info already exists for the store, `also { return }` leaves the function
     * and nothing is fetched. Otherwise it fetches with no callback, so errors are only logged.
     */
    fun preloadFramework(config: FinStoreConfig) {
        FrameworkUtils.loadFrameworkInfo(application, config.storeName)?.also { return }
        getFramework(config)
    }

    /**
     * This is a generic fetch with no applet context: sourceType 0, empty appId, no local
     * interface and no tracking. Because appType is null, recordEvent never reports errors that
     * come from this route.
     */
    fun getFramework(config: FinStoreConfig, callback: FinSimpleCallback<FrameworkInfo>? = null) {
        fetchFrameworkInfo(
                0,
                config,
                false,
                "",
                null,
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                callback
        )
    }

    /**
     * Fills the fetch parameters from the applet. isLocalInterfaceApplet decides whether the
     * handler or the HTTP API supplies the info. CallbackAdapter turns the two lambdas into the
     * callback type the pipeline expects.
     */
    fun getFrameworkForApplet(
            sourceType: Int,
            applet: FinApplet,
            config: FinStoreConfig,
            reportTrack: Boolean,
            extraData: Map<String, Any?>? = null,
            onInfo: (FrameworkInfo) -> Unit,
            onError: (String, Int) -> Unit
    ) {
        fetchFrameworkInfo(
                sourceType,
                config,
                applet.isLocalInterfaceApplet,
                applet.id.nullToEmpty(),
                applet.version,
                applet.sequence,
                applet.appletType,
                applet.inGrayRelease,
                applet.groupId,
                applet.frameworkVersion,
                reportTrack,
                extraData,
                CallbackAdapter(onInfo, onError)
        )
    }

    /**
     * @param appId 启动小程序后调用框架版本校验接口时，appId为小程序的id，其它情况为空字符串
     */
    private fun fetchFrameworkInfo(
            sourceType: Int,
            storeConfig: FinStoreConfig,
            isLocalInterface: Boolean,
            appId: String,
            appVersion: String?,
            sequence: Int?,
            appType: String?,
            inGrayRelease: Boolean?,
            groupId: String?,
            frameworkVersion: String?,
            reportTrack: Boolean,
            extraData: Map<String, Any?>?,
            callback: FinSimpleCallback<FrameworkInfo>?
    ) {

        // Shared validation for all three metadata sources. A null info or a null or blank version
        // fails with code 12016. Info with both downUrl and ftpkgUrl blank fails with code 12015.
        // Anything else goes on to prepareFrameworkDownload with the original request context.
        fun onInfo(info: FrameworkInfo?) {
            val ver = info?.version
            if (ver.isNullOrBlank()) {
                callback?.onError(
                    12016,
                    application.getString(R.string.fin_applet_framework_version_invalid)
                )
                return
            }

            if (info.downUrl.isBlank() && info.ftpkgUrl.isNullOrBlank()) {
                callback?.onError(
                    12015,
                    application.getString(R.string.fin_applet_framework_link_invalid)
                )
                return
            }

            prepareFrameworkDownload(
                sourceType,
                storeConfig,
                isLocalInterface,
                info,
                appId,
                appVersion,
                sequence,
                appType,
                inGrayRelease,
                groupId,
                reportTrack,
                extraData,
                callback
            )
        }

        // Captured once, because it is used both when building requests and when building the URL
        // that onFetchError reports.
        val apiServer = storeConfig.apiServer

        // Starts from code 12004 and the generic info-failure message. When the server returned an
        // ApiError, translateSpecificError may replace both with a more specific code and message.
        // The callback is notified first, then recordEvent logs the endpoint; for example, an
        // encrypted request yields apiServer + "/api/v2/mop/runtime/latest-basic-pack".
        fun onFetchError(e: Throwable, apiError: ApiError?, isEncryptData: Boolean) {
            FLog.e(TAG, "getFramework error", e)
            var code = 12004
            var errMsg =
                application.getString(R.string.fin_applet_framework_info_failed)
            if (apiError != null) {
                val specificError = apiError.translateSpecificError(
                    12004,
                    errMsg,
                    application
                )
                errMsg = specificError.getErrorMsg(application)
                code = specificError.getErrorLocalCode(application)
            }

            callback?.onError(code, errMsg)
            val path = if (isEncryptData) {
                "/api/v2/mop/"
            } else {
                "/api/v1/mop/"
            }
            recordEvent(
                storeConfig,
                appId,
                appVersion,
                sequence,
                appType,
                inGrayRelease,
                frameworkVersion,
                groupId,
                apiServer + path + "runtime/latest-basic-pack",
                e.message.nullToEmpty(),
                sourceType
            )
        }

        // The start event fires before the source is chosen. Local-interface applets use the
        // handler, and the remaining stores use either the encrypted or the plain API, depending
        // on encryptServerData.
        tracker?.onEvent("get_framework_info_start", reportTrack, null)

        // The handler class comes from the app-level config, not from storeConfig. If it cannot be
        // loaded, the call fails with code 13021 before any request is made. Handler errors are
        // passed through unchanged and are not sent to recordEvent.
        if (isLocalInterface) {
            val localInterfaceHandler =
                AppletHandlerLoader.loadHandler(config.localInterfaceAppletHandlerClass)
            if (localInterfaceHandler == null) {
                callback?.onError(
                    13021,
                    application.getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null)
                )
                return
            }
            val request = IFinAppletRequest.fromLocalInterface(apiServer, appId)
            if (!appType.isNullOrBlank()) {
                request.setAppType(FinAppletType.parse(appType))
            }

            request.setExtraData(extraData)
            localInterfaceHandler.getFrameworkInfo(
                application, request
                , object : FinSimpleCallback<FetchFrameworkInfo>() {
                    override fun onSuccess(result: FetchFrameworkInfo) {
                        tracker?.onEvent("get_framework_info_done", reportTrack, null)
                        // Only version, URLs and hashes are copied from the handler result, and
                        // every other FrameworkInfo field keeps its constructor default. The done
                        // event has already fired, even if onInfo then rejects this info.
                        val info = with(result) {
                            FrameworkInfo(
                                version = version,
                                downUrl = downUrl,
                                downMd5 = downMd5,
                                ftpkgUrl = ftpkgUrl,
                                ftpkgSha256 = ftpkgSha256
                            )
                        }
                        onInfo(info)
                    }

                    override fun onError(code: Int, error: String?) {
                        FLog.d(TAG, "getFramework fail code:$code error:$error")
                        callback?.onError(code, error)
                    }
                }
            )
            return
        }

        // A fresh UUID is sent as requestId, and the decrypted payload is accepted only if it
        // carries the same UUID. A reply that does not match this request is therefore rejected. A
        // failed decryption, a missing data field or a UUID mismatch all report code 12007.
        if (storeConfig.encryptServerData) {
            val uuid = UUID.randomUUID().toString()
            ApiClientProvider.getEncryptApi()
                .getEncryptedFramework(
                    gSon.toJson(storeConfig),
                    "",
                    groupId.nullToEmpty(),
                    sdkVersion = "2.50.1",
                    requestId = uuid
                )
                .enqueue(object :
                    ApiCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                    override fun onResponse(
                        call: ApiCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                        response: HttpResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>
                    ) {
                        if (response.isSuccessful) {
                            // The done event fires as soon as the HTTP status is successful,
                            // before the payload is decrypted or validated.
                            val body = response.body() as ApiResponse<EncryptInfo<FrameworkInfo>>
                            tracker?.onEvent(
                                "get_framework_info_done",
                                reportTrack,
                                null
                            )
                            val decryptInfo =
                                body.data?.decryptInfo(
                                    storeConfig.sdkSecret,
                                    FrameworkInfo::class.java
                                )
                            if (decryptInfo != null && decryptInfo.uuid == uuid) {
                                onInfo(decryptInfo.data)
                            } else {
                                callback?.onError(
                                    12007,
                                    application
                                        .getString(R.string.fin_applet_error_code_framework_info_decrypt_failed)
                                )
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            // For a non-successful status, the exception message is errorMsg, or
                            // bodyError when errorMsg is blank. Passing true makes onFetchError
                            // report the v2 endpoint path.
                            val errorResponse: ApiError =
                                ApiError.convert(response)
                            onFetchError(
                                Throwable(
                                    errorResponse.errorMsg.ifBlank {
                                        errorResponse.bodyError
                                    }
                                ),
                                errorResponse,
                                true
                            )
                        }
                    }

                    // Transport failures carry no ApiError, so the default code 12004 and the
                    // generic message are reported.
                    override fun onFailure(
                        call: ApiCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                        e: Throwable
                    ) {
                        FLog.d("RestUtil", "request onFailure:${e.localizedMessage}")

                        onFetchError(e, null, true)
                    }
                })
        } else {
            // This path matches the encrypted one except that it sends no requestId and does no
            // decryption. If body.data is null, onInfo rejects it with code 12016. Errors here are
            // reported against the v1 path.
            ApiClientProvider.getApi().getFramework(
                gSon.toJson(storeConfig),
                "",
                groupId.nullToEmpty(),
                sdkVersion = "2.50.1"
            )
                .enqueue(
                    object : ApiCallback<ApiResponse<FrameworkInfo>> {
                        override fun onResponse(
                            call: ApiCall<ApiResponse<FrameworkInfo>>,
                            response: HttpResponse<ApiResponse<FrameworkInfo>>
                        ) {
                            if (response.isSuccessful) {
                                val body = response.body() as ApiResponse<FrameworkInfo>
                                tracker?.onEvent(
                                    "get_framework_info_done",
                                    reportTrack,
                                    null
                                )
                                onInfo(body.data)
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                val errorResponse: ApiError =
                                    ApiError.convert(response)
                                onFetchError(
                                    Throwable(
                                        errorResponse.errorMsg.ifBlank {
                                            errorResponse.bodyError
                                        }
                                    ),
                                    errorResponse,
                                    false
                                )
                            }
                        }

                        override fun onFailure(
                            call: ApiCall<ApiResponse<FrameworkInfo>>,
                            e: Throwable
                        ) {
                            FLog.d("RestUtil", "request onFailure:${e.localizedMessage}")

                            onFetchError(e, null, false)
                        }
                    }
                )
        }
    }

    /**
     * The ftpkg format is chosen whenever ftpkgUrl is non-blank, and that choice decides the
     * update check, the download URL, the queue key and the write path.
     */
    private fun prepareFrameworkDownload(
        sourceType: Int,
        storeConfig: FinStoreConfig,
        isLocalInterface: Boolean,
        info: FrameworkInfo,
        appId: String,
        appVersion: String?,
        sequence: Int?,
        appType: String?,
        inGrayRelease: Boolean?,
        groupId: String?,
        reportTrack: Boolean,
        extraData: Map<String, Any?>?,
        callback: FinSimpleCallback<FrameworkInfo>?
    ) {
        val storeName = storeConfig.storeName
        val ftpkgUrl = info.ftpkgUrl
        val useFtpkg = ftpkgUrl.isNullOrBlank().not()

        // The lambda runs on the worker thread started by checkFrameworkNeedUpdate, so the URL
        // checks, deletion and queueing below all happen off the caller's thread. When no update
        // is needed, the fetched info is returned as it is.
        checkFrameworkNeedUpdate(storeConfig, info, useFtpkg, reportTrack) { needUpdate ->
            if (!needUpdate) {
                callback?.onSuccess(info)
                return@checkFrameworkNeedUpdate
            }
            // ftpkgUrl takes priority over downUrl. A value that is not an http or https URL is
            // treated as relative and prefixed with apiServer; for example, apiServer "X" with
            // "/f/a.zip" gives "X/f/a.zip".
            var downloadUrl = info.downUrl
            if (!ftpkgUrl.isNullOrBlank()) {
                downloadUrl = ftpkgUrl
            }
            if (!URLUtil.isNetworkUrl(downloadUrl)) {
                downloadUrl = storeConfig.apiServer + downloadUrl
            }
            // Because a relative value has already been prefixed, this check only fails when both
            // the chosen URL and apiServer are blank.
            if (downloadUrl.isBlank()) {
                callback?.onError(
                    12015,
                    application.getString(R.string.fin_applet_framework_link_invalid)
                )
                return@checkFrameworkNeedUpdate
            }
            // Stored content for this version is deleted before the task is queued, even when
            // another task with the same key is still pending.
            FrameworkUtils.deleteFramework(application, storeName, info.version)

            tracker?.onEvent("download_framework_start", reportTrack, null)

            // Besides the default SDK headers, the request sends the group id as "organId", or an
            // empty string when there is none.
            val request = Request.Builder()
                .addDefaultHeaders(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
                .addHeader("organId", groupId.nullToEmpty())
                .url(downloadUrl)
                .build()
            // The key is the store name followed by the expected hash of the chosen format; for
            // example, store "s1" with SHA-256 "abc" gives "s1abc". Different stores or different
            // packages therefore download in parallel.
            val key = if (useFtpkg) {
                "$storeName${info.ftpkgSha256.nullToEmpty()}"
            } else {
                "$storeName${info.downMd5}"
            }
            // The local-interface branch below is queued under the same key, although it downloads
            // through the handler and never sends this request.
            val keyedRequest = KeyedRequest<Any?>(key, request, null)
            // 同一个 key 的下载任务排队执行
            KeyedRequestQueue.enqueue(keyedRequest) {
                // Both branches wrap the caller's callback in DownloadResultCallback, so the
                // caller receives the fetched FrameworkInfo rather than the installer's Any?
                // result.
                if (isLocalInterface) {
                    downloadLocalInterfaceFramework(
                        storeConfig,
                        info,
                        appType,
                        appId,
                        extraData,
                        reportTrack,
                        DownloadResultCallback(info, callback)
                    )
                } else {
                    downloadAndUnzipFramework(
                        sourceType,
                        storeConfig,
                        info,
                        downloadUrl,
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        inGrayRelease,
                        groupId,
                        useFtpkg,
                        reportTrack,
                        keyedRequest,
                        DownloadResultCallback(info, callback)
                    )
                }
            }
        }
    }

    /**
     * 下载解压结果回调给获取框架的调用方
     */
    private class DownloadResultCallback(
        private val info: FrameworkInfo,
        private val callback: FinSimpleCallback<FrameworkInfo>?
    ) : FinSimpleCallback<Any?>() {

        /**
         * The installer's result is ignored, and the FrameworkInfo captured at construction is
         * reported. On the local-interface path its password has already been filled in.
         */
        override fun onSuccess(result: Any?) {
            callback?.onSuccess(info)
        }

        override fun onError(code: Int, error: String?) {
            callback?.onError(code, error)
        }
    }

    /**
     * Starts a new thread for each call, and onUpdate receives true when a download is needed.
     * Because any fallback unzip runs synchronously, onUpdate is called on that same thread.
     */
    fun checkFrameworkNeedUpdate(
            config: FinStoreConfig,
            info: FrameworkInfo,
            useFtpkg: Boolean,
            reportTrack: Boolean,
        onUpdate: (Boolean) -> Unit
    ) {
        kotlin.concurrent.thread {
            FrameworkUpdateChecker(this@FrameworkManager, config, info, onUpdate, useFtpkg, reportTrack).run()
        }
    }

    /**
     * A nested class rather than an inner one, so it keeps an explicit manager reference to reach
     * the private application and unzipFramework. function is the decision callback.
     */
    class FrameworkUpdateChecker(
        private val manager: FrameworkManager,
        private val config: FinStoreConfig,
        private val info: FrameworkInfo,
        private val function: (Boolean) -> Unit,
        private val isFtpkg: Boolean,
        private val reportTrack: Boolean
    ) {

        /**
         * The ftpkg branch compares the saved framework info with the expected hashes. The zip
         * branch looks for an archive of this version in the store's archive directory. A match on
         * either branch still has to pass UpdateCheckCallback's check that the version is
         * installed.
         */
        fun run() {
            val storeName = config.storeName
            val version = info.version
            val downMd5 = info.downMd5
            FLog.d(TAG, "checkFrameworkNeedUpdate:$version")
            val callback = UpdateCheckCallback(this, storeName, version)
            if (isFtpkg) {
                // The expected hash counts only when an ftpkg URL exists. For example, cached
                // ftpkgSha256 "h2" against expected "h1" still matches if both downMd5 values are
                // "m1", because either equality is enough.
                val ftpkgSha256 =
                        if (info.ftpkgUrl.isNullOrBlank()) "" else info.ftpkgSha256.nullToEmpty()
                val ftpkg = ActivityUtils.getFrameworkInfoFile(application(), storeName)
                if (ftpkg != null && ftpkg.exists()) {
                    try {
                        val cache = gSon.fromJson(
                            ftpkg.readText(),
                            FrameworkInfo::class.java
                        )
                        // null is passed because the ftpkg branch of UpdateCheckCallback never
                        // reads the archive file.
                        if (cache != null && (ftpkgSha256 == cache.ftpkgSha256 || downMd5 == cache.downMd5)) {
                            callback(null)
                            return
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                function(true)
            } else {
                // listFiles returns null when the directory is missing, which counts as no
                // archive. Only the first file whose name matches the version is examined. With an
                // empty downMd5 it is trusted; with a matching MD5 it is reused; with a mismatch a
                // download is requested and no other file is checked.
                val frameworkDir = ActivityUtils.getFrameworkArchiveDir(application(), storeName)
                val files = frameworkDir.listFiles()
                if (files != null && files.isNotEmpty()) {
                    for (file in files) {
                        if (FrameworkUtils.isFrameworkZip(file.name, version)) {
                            if (downMd5.isEmpty()) {
                                FLog.d(TAG, "downMd5 is empty, no need to check md5")
                                callback(file)
                                return
                            }
                            if (CommonFileUtils.getFileMd5(file) == downMd5) {
                                FLog.d(TAG, "A framework with the same version already exists!")
                                callback(file)
                                return
                            }
                            FLog.e(TAG, "A framework with the same version md5 check failed")
                            function(true)
                            return
                        }
                    }
                }
                function(true)
            }
        }

        /**
         * Also used by UpdateCheckCallback to reach the manager's application.
         */
        private fun application(): Application {
            return manager.application
        }

        /**
         * An installed version gives false. Otherwise the ftpkg format gives true, since there is
         * no local archive to reuse. The zip format installs the archive found by run, and the
         * result maps success to false and failure to true.
         */
        class UpdateCheckCallback(
            private val checker: FrameworkUpdateChecker,
            private val storeName: String,
            private val version: String
        ) {
            operator fun invoke(unzipFile: File?) {
                if (ActivityUtils.isFrameworkExists(checker.application(), storeName, version)) {
                    checker.function(false)
                } else if (checker.isFtpkg) {
                    FLog.d(TAG, "checkFrameworkNeedUpdate stream framework not exists")
                    checker.function(true)
                } else {
                    FLog.d(TAG, "checkFrameworkNeedUpdate zip framework not exists, unzip...")
                    checker.manager.unzipFramework(
                        checker.config,
                        checker.info,
                        unzipFile!!,
                        checker.reportTrack,
                        object : FinSimpleCallback<Any?>() {
                            override fun onSuccess(result: Any?) {
                                checker.function(false)
                            }

                            override fun onError(code: Int, error: String?) {
                                checker.function(true)
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Downloads through the app's local-interface handler instead of OkHttp. The handler is
     * resolved again from the app-level config, and a missing handler fails with code 13021. The
     * request carries the same apiServer, appId, appType and extraData as the metadata fetch.
     */
    private fun downloadLocalInterfaceFramework(
        storeConfig: FinStoreConfig,
        info: FrameworkInfo,
        appType: String?,
        appId: String,
        extraData: Map<String, Any?>?,
        reportTrack: Boolean,
        callback: FinSimpleCallback<Any?>
    ) {
        val localInterfaceHandler =
            AppletHandlerLoader.loadHandler(config.localInterfaceAppletHandlerClass)
        if (localInterfaceHandler == null) {
            val context: android.content.Context? = application
            val errMsg = context?.getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null)
                ?: "LocalInterfaceAppletHandler object not set"
            callback.onError(13021, errMsg)
            return
        }
        val request = IFinAppletRequest.fromLocalInterface(storeConfig.apiServer, appId)
        if (!appType.isNullOrBlank()) {
            request.setAppType(FinAppletType.parse(appType))
        }

        request.setExtraData(extraData)
        val storeName = storeConfig.storeName
        val version = info.version
        val md5 = info.downMd5
        // The ftpkg fields are passed as empty strings, so the handler is given only the zip URL
        // and its MD5 to download.
        val fetchFrameworkInfo = FetchFrameworkInfo(version, info.downUrl, md5, "", "")
        // The handler writes into the zip-format archive file (final flag false), which afterwards
        // is verified and installed like an HTTP zip download.
        val unzipFile =
            ActivityUtils.getFrameworkArchiveFile(application, storeName, info.version, info.sequence, false)
        localInterfaceHandler.downloadFramework(
            application,
            request,
            fetchFrameworkInfo,
            unzipFile,
            object : FinSimpleCallback<String>() {
                override fun onSuccess(result: String) {
                    // An empty result fails with code 10010. When an MD5 is expected, a mismatch
                    // fails with code 12020. Both cases delete the file first.
                    if (unzipFile.length() <= 0) {
                        FLog.e(TAG, "downloadAndUnzipLocalInterfaceFramework fail! length:${unzipFile.length()}")
                        unzipFile.delete()
                        callback.onError(
                            10010,
                            application.getString(R.string.fat_file_not_exist)
                        )
                        return
                    } else if (md5.isNotEmpty()) {
                        val archiveFileMd5 = CommonFileUtils.getFileMd5(unzipFile)
                        if (archiveFileMd5 != md5) {
                            FLog.e(TAG, "downloadAndUnzipLocalInterfaceFramework fail! archiveFileMd5:$archiveFileMd5 downMd5:$md5")
                            unzipFile.delete()
                            callback.onError(
                                12020,
                                application.getString(R.string.fin_applet_framework_md5_failed)
                            )
                            return
                        }
                    }
                    // The handler's result string is stored on the shared info object before
                    // installation, so installFrameworkSync and the final caller both see it.
                    info.password = result
                    unzipFramework(storeConfig, info, unzipFile, reportTrack, callback)
                }

                override fun onError(code: Int, error: String?) {
                    FLog.d(TAG, "downloadAndUnzipLocalInterfaceFramework fail code:$code error:$error")
                    // Whatever partial file the handler left is deleted, and its code and message
                    // are passed through unchanged.
                    unzipFile.delete()
                    callback.onError(code, error)
                }

            }
        )
    }

    /**
     * Sends the queued request on the shared client. Only status 200 counts as a success, so any
     * other status, including other 2xx codes, is translated through ApiError and reported. The
     * outer catch covers exceptions thrown while the call is created and enqueued, such as while
     * the lazy client is being built.
     */
    private fun downloadAndUnzipFramework(
            sourceType: Int,
            storeConfig: FinStoreConfig,
            info: FrameworkInfo,
            downloadUrl: String,
            appId: String,
            appVersion: String?,
            sequence: Int?,
            appType: String?,
            inGrayRelease: Boolean?,
            groupId: String?,
            useFtpkg: Boolean,
            reportTrack: Boolean,
            keyedRequest: KeyedRequest<*>,
            callback: FinSimpleCallback<Any?>
    ) {
        try {
            val version = info.version
            client
                .newCall(keyedRequest.request)
                .enqueue(
                    object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            val statusCode = response.code()
                            FLog.d(TAG, "downloadAndUnzipFramework statusCode:$statusCode")
                            if (statusCode == 200) {
                                val storeName = storeConfig.storeName
                                // The monitor key differs by format: the version directory for
                                // ftpkg and the archive path for zip. intern() makes equal path
                                // strings the same object, so downloads writing the same target in
                                // this process run one at a time.
                                val customVersion = if (useFtpkg) {
                                    ActivityUtils.getFrameworkVersionDirPath(application, storeName, version)
                                } else {
                                    ActivityUtils.getFrameworkArchivePath(application, storeName, info.version, info.sequence, false)
                                }
                                synchronized(customVersion.intern()) {
                                    if (useFtpkg) {
                                        unzipFtpkgFramework(storeConfig, info, response, version, reportTrack, callback)
                                    } else {
                                        downloadStreamFramework(storeConfig, info, response, reportTrack, callback)
                                    }
                                }
                            } else {
                                val finError = ApiError.convert(response)
                                    .translateSpecificError(
                                        12023,
                                        application.getString(R.string.fin_applet_error_code_download_framework_file_failed),
                                        application
                                    )

                                val errorMsg = finError.getErrorMsg(application)
                                FLog.e(TAG, "downloadAndUnzipFramework $errorMsg")
                                callback.onError(finError.getErrorLocalCode(application), errorMsg)

                                // Only non-200 responses and transport failures are recorded here.
                                // Verification and unzip failures reach the callback but are not
                                // passed to recordEvent.
                                recordEvent(
                                    storeConfig,
                                    appId,
                                    appVersion,
                                    sequence,
                                    appType,
                                    inGrayRelease,
                                    version,
                                    groupId,
                                    downloadUrl,
                                    errorMsg,
                                    sourceType
                                )
                            }
                        }

                        // The callback gets the generic code 12023 message, while recordEvent
                        // receives the IOException's own message.
                        override fun onFailure(call: Call, e: IOException) {
                            val msg = e.message.nullToEmpty()

                            FLog.d(TAG, "downloadAndUnzipFramework error", e)
                            callback.onError(
                                12023,
                                application
                                    .getString(R.string.fin_applet_error_code_download_framework_file_failed)
                            )

                            recordEvent(
                                storeConfig,
                                appId,
                                appVersion,
                                sequence,
                                appType,
                                inGrayRelease,
                                version,
                                groupId,
                                downloadUrl,
                                msg,
                                sourceType
                            )
                        }
                    }
                )
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.e(TAG, "downloadAndUnzipFramework error", e)
            callback.onError(
                12023,
                application
                    .getString(R.string.fin_applet_error_code_download_framework_file_failed)
            )
        }
    }

    /**
     * This is the zip path. It writes the body to the archive under the same ".lock" scheme as the
     * ftpkg path and then verifies and installs through afterStreamDownloaded while still holding
     * the lock. Unlike the ftpkg path, it has no early exit for a version that is already
     * installed.
     */
    @Throws(IOException::class)
    private fun downloadStreamFramework(
            storeConfig: FinStoreConfig,
            info: FrameworkInfo,
            response: Response,
            isLocalStore: Boolean,
            callback: FinSimpleCallback<Any?>
    ) {
        var file: File? = null
        var lock: FileLock? = null
        var raf: RandomAccessFile? = null
        var inputStream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        var cacheSize: Int
        try {
            file = ActivityUtils.getFrameworkArchiveFile(
                    application,
                    storeConfig.storeName,
                    info.version,
                    info.sequence,
                    false
            )
            val fileLock = File("${file.absolutePath}.lock")
            raf = RandomAccessFile(fileLock, "rw")
            try {
                lock = raf.channel.lock()
            } catch (e: Throwable) {
                e.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipFramework fileLock error", e)
                CloseUtils.closeQuietly(raf)
            }
            inputStream = response.body()!!.byteStream()
            fileOutputStream = FileOutputStream(file)
            // The buffer is 4096 bytes. read returns -1 at the end of the stream, and a return of
            // 0 writes nothing and loops again.
            val data = ByteArray(1024 * 4)
            while (true) {
                cacheSize = inputStream.read(data)
                if (cacheSize >= 0) {
                    fileOutputStream.write(data, 0, cacheSize)
                } else {
                    break
                }
            }
            fileOutputStream.flush()
            afterStreamDownloaded(storeConfig, info, file, isLocalStore, callback)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.e(TAG, "downloadAndUnzipFramework error", t)
            file?.delete()
            afterStreamDownloaded(storeConfig, info, null, isLocalStore, callback)
        } finally {
            lock?.close()
            CloseUtils.closeQuietly(inputStream, fileOutputStream, raf)
        }
    }

    /**
     * Rejects a null or empty file with code 12023, and an MD5 mismatch with code 12020, deleting
     * the file in both cases. On success the done event reports the real archive size (for
     * example, a 5 MiB file gives packageSize 5242880) before installation.
     */
    private fun afterStreamDownloaded(
            storeConfig: FinStoreConfig,
            info: FrameworkInfo,
            file: File?,
            isLocalStore: Boolean,
            callback: FinSimpleCallback<Any?>
    ) {
        if (file == null || file.length() <= 0) {
            FLog.e(TAG, "downloadAndUnzipFramework fail! length:${file?.length()}")
            file?.delete()
            callback.onError(
                12023,
                application
                    .getString(R.string.fin_applet_error_code_download_framework_file_failed)
            )
            return
        } else if (info.downMd5.isNotEmpty()) {
            val archiveFileMd5 = CommonFileUtils.getFileMd5(file)
            if (archiveFileMd5 != info.downMd5) {
                FLog.e(TAG, "downloadAndUnzipFramework fail! archiveFileMd5:$archiveFileMd5 downMd5:${info.downMd5}")
                file.delete()
                callback.onError(
                    12020,
                    application.getString(R.string.fin_applet_framework_md5_failed)
                )
                return
            }
        }

        tracker?.onEvent(
                "download_framework_done",
                isLocalStore,
                mapOf("packageSize" to file.length())
        )
        unzipFramework(storeConfig, info, file, isLocalStore, callback)
    }

    /**
     * Errors are reported only when appType is exactly "release" and the store is online, so
     * fetches with a null appType, such as getFramework, never record. The timestamp is the time
     * of recording, not the time of the failure.
     */
    private fun recordEvent(
            config: FinStoreConfig,
            appId: String,
            version: String?,
            sequence: Int?,
            appType: String?,
            inGrayRelease: Boolean?,
            frameworkVersion: String?,
            groupId: String?,
            url: String,
            errorMsg: String,
            sourceType: Int
    ) {
        if (appType == "release" && config.isOffline.not()) {
            eventRecorder.recordApiError(
                appId,
                version,
                sequence,
                inGrayRelease,
                frameworkVersion,
                groupId,
                config.apiServer,
                url,
                errorMsg,
                System.currentTimeMillis(),
                sourceType,
                ReportEventStore.ReportMode.APPLET_RUNNING_DEFAULT_OR_DIRECT
            )
        }
    }

    /**
     * Reorders the callback arguments into the lambda's (message, code) order. A null message
     * becomes an empty string.
     */
    class CallbackAdapter(
        private val onInfo: (FrameworkInfo) -> Unit,
        private val onError: (String, Int) -> Unit)
        : FinSimpleCallback<FrameworkInfo>() {

        override fun onError(code: Int, error: String?) {
            onError(error.nullToEmpty(), code)
        }

        override fun onSuccess(result: FrameworkInfo) {
            onInfo(result)
        }
    }
}
