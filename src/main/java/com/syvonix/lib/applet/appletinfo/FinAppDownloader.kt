/*
 * Downloads applet archives and subpackages into a per-applet store directory, verifies them and
 * hands the finished file to FinRequestManager. Each public download builds an OkHttp request and
 * wraps it in a KeyedRequest keyed by its URL. The real work is passed as a lambda to
 * FinRequestManager.requestWithoutDuplicate. That work streams the body to a ".downloading" file,
 * checks an MD5 or ftpkg SHA-256 value and renames the file into place. Every failure goes to
 * onRequestWithoutDuplicateFailure with a lambda that repeats the step; local interface applets
 * use a loaded handler instead of HTTP.
 */
package com.syvonix.lib.applet.appletinfo

import android.app.Application
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.handler.loader.AppletHandlerLoader
import com.syvonix.lib.applet.handler.loader.FetchAppletInfoMapper
import com.syvonix.lib.applet.report.ReportEventStore
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.addDefaultHeaders
import com.syvonix.lib.applet.modules.ext.addLogInterceptor
import com.syvonix.lib.applet.modules.ext.collectFiles
import com.syvonix.lib.applet.modules.ext.deleteFiles
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.passThrough
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logDownloadRequest
import com.syvonix.lib.applet.modules.log.logDownloadResponse
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.request.FinRequestManager
import com.syvonix.lib.applet.request.KeyedRequest
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.utils.CloseUtils
import com.syvonix.lib.applet.utils.buildStorePath
import com.syvonix.lib.applet.utils.getAppletStoreDir
import com.syvonix.lib.applet.utils.getArchiveName
import com.syvonix.lib.applet.utils.getFileMd5
import com.syvonix.lib.applet.utils.getFtpkgSha256
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Holds only the application, SDK config and store config, which are used for store paths, headers
 * and the local interface request. Per-download state travels in the KeyedRequest and in the
 * parameters passed down each call chain, not in fields.
 */
class FinAppDownloader(
    private val application: Application,
    private val config: FinAppConfig,
    private val storeConfig: FinStoreConfig
) {
    // Accepts directories named after one of the applet types
    private object AppletTypeFilter : FilenameFilter {
        /**
         * Compares the bare directory name with the value of every FinAppletType constant, so only
         * folders named exactly like an applet type are walked when old archives are collected.
         */
        override fun accept(dir: File, filename: String): Boolean {
            FinAppletType.values().forEach {
                if (filename == it.value) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Built once on first use and shared by every download of this instance. The 100-second
     * connect, read and write timeouts apply to full applets and subpackages alike. Request
     * logging follows config.isDebugMode.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addLogInterceptor(config.isDebugMode)
            .passThrough()
            .build()
    }

    /**
     * Looked up on each access rather than cached, so every use goes through
     * StoreManager.getInstance with the application.
     */
    private val storeManager
        get() = StoreManager.getInstance(application)

    private val appletDao
        get() = this.storeManager.appletStore

    /**
     * Returns the stored applet only when its files look usable, and null otherwise. A null or
     * blank id or type returns null before the store is queried.
     */
    fun getLocalApplet(appletId: String?, appletType: String?): FinApplet? {
        if (appletId.isNullOrBlank() || appletType.isNullOrBlank()) {
            return null
        }

        val applet = appletDao.getApplet(appletId, FinAppletType.parse(appletType), true)
        if (applet == null) {
            return null
        }

        // An applet with subpackages is accepted once it has a frameworkVersion, and its path is
        // not checked here. Without subpackages, the single archive path must be set, end in
        // "<appletId>.zip" or "<appletId>.ftpkg.z" and exist on disk. Example: id "abc" with an
        // existing ".../abc.zip" passes, while ".../abd.zip" or a deleted file gives null.
        val packages = applet.packages
        if (!packages.isNullOrEmpty()) {
            if (applet.frameworkVersion == null) {
                return null
            }
        } else {
            val appletPath = applet.path
            if (appletPath.isNullOrEmpty() || applet.frameworkVersion == null) {
                return null
            }

            if (!appletPath.endsWith("$appletId.zip") && !appletPath.endsWith("$appletId.ftpkg.z")) {
                return null
            }

            if (!File(appletPath).exists()) {
                return null
            }
        }

        return applet
    }

    /**
     * Fetches one subpackage through the handler class named in
     * config.localInterfaceAppletHandlerClass instead of over HTTP. Success and failure are
     * reported through finRequest. Each failure branch hands FinRequestManager a lambda that calls
     * this method again with the same arguments and the new request it supplies.
     */
    private fun downloadLocalInterfaceSubpackage(
        applet: FinApplet,
        appletId: String,
        appletType: String,
        appletVersion: String,
        indexMD5: String?,
        pkg: Package,
        url: String,
        filename: String,
        dataMap: Map<String, Any>?,
        finRequest: KeyedRequest<File>,
        callback: FinCallback<File>
    ) {
        // If the handler cannot be loaded, the request fails with 13021 and nothing is downloaded.
        val handler = AppletHandlerLoader.loadHandler(config.localInterfaceAppletHandlerClass)
        if (handler == null) {
            FinRequestManager.onRequestWithoutDuplicateFailure(
                13021,
                application.getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null),
                finRequest
            ) { newFinRequest ->
                downloadLocalInterfaceSubpackage(
                    applet,
                    appletId,
                    appletType,
                    appletVersion,
                    indexMD5,
                    pkg,
                    url,
                    filename,
                    dataMap,
                    newFinRequest,
                    callback
                )
            }
            return
        }

        // The type is set only when appletType is non-blank, so a blank value leaves the request's
        // type as fromLocalInterface made it.
        val localInterfaceFinAppletRequest =
            IFinAppletRequest.fromLocalInterface(storeConfig.apiServer, appletId).apply {
                if (appletType.isNotBlank()) {
                    setAppType(FinAppletType.parse(appletType))
                }
                setExtraData(dataMap)
            }

        // The handler works on Fetch models, so the applet and package are copied into
        // FetchAppletInfo and FetchPackage. Null page names become empty strings.
        val mApplet = FetchAppletInfoMapper.toFetchAppletInfo(applet)

        val packageIndependent = pkg.independent

        val pkgFetch = FetchPackage(
            pkg.fileMd5,
            pkg.fileUrl,
            pkg.filename,
            pkg.ftpkgUrl,
            pkg.ftpkgSha256,
            packageIndependent,
            pkg.name,
            pkg.pages?.map { it.nullToEmpty() },
            pkg.root
        )

        // The directory is keyed by applet id, type, version and the applet-level indexMD5. It is
        // created here because the handler writes into it. A failed mkdirs is only printed, so the
        // problem surfaces later as a missing file.
        val appletPath = buildStorePath(
            application,
            storeConfig.storeName,
            appletId,
            appletType,
            appletVersion,
            indexMD5
        )

        // The expected checksum comes from the package's own fileMd5, not from the applet-level
        // indexMD5 used for the directory. An empty value turns off the MD5 check below.
        val indexMd5 = pkg.fileMd5.nullToEmpty()
        val file = File(appletPath)
        if (!file.exists()) {
            try {
                file.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The target is "<appletPath>/<filename>", for example "sub1.zip" or "sub1.ftpkg.z" as
        // chosen in prepareSubpackageDownload.
        val appletSubpackagePath = this.appletPath(appletPath, filename)
        val filePath = File(appletSubpackagePath)
        FLog.d(TAG, "downloadLocalInterfaceSubpackage, $appletId, ${pkg.filename}")
        handler.downloadApplet(
            application,
            localInterfaceFinAppletRequest,
            mApplet,
            pkgFetch,
            filePath,
            object : FinCallback<String?> {
                // The handler's success alone is not accepted. The file must exist (else 10010)
                // and, when an expected MD5 is known, match it (else 12019) before the request
                // succeeds.
                override fun onSuccess(result: String?) {
                    if (!filePath.exists()) {
                        FinRequestManager.onRequestWithoutDuplicateFailure(
                            10010,
                            application.getString(R.string.fat_file_not_exist),
                            finRequest
                        ) { newFinRequest ->
                            downloadLocalInterfaceSubpackage(
                                applet,
                                appletId,
                                appletType,
                                appletVersion,
                                indexMD5,
                                pkg,
                                url,
                                filename,
                                dataMap,
                                newFinRequest,
                                callback
                            )
                        }
                        return
                    }

                    if (indexMd5.isNotEmpty() && indexMd5 != filePath.getFileMd5()) {
                        FinRequestManager.onRequestWithoutDuplicateFailure(
                            12019,
                            application.getString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed).orDefault(),
                            finRequest
                        ) { newFinRequest ->
                            downloadLocalInterfaceSubpackage(
                                applet,
                                appletId,
                                appletType,
                                appletVersion,
                                indexMD5,
                                pkg,
                                url,
                                filename,
                                dataMap,
                                newFinRequest,
                                callback
                            )
                        }
                        return
                    }

                    FLog.d(TAG, "downloadLocalInterfaceSubpackage success, $appletId, ${pkg.filename}")
                    // The string returned by the handler is stored on the shared Package as its
                    // password before success is signalled, so anything reading pkg afterwards
                    // sees it.
                    pkg.password = result

                    FinRequestManager
                        .onRequestWithoutDuplicateSuccess(
                            finRequest,
                            filePath
                        )
                }

                // The handler's status code and message are passed on unchanged, with a null
                // message turned into an empty string.
                override fun onError(statusCode: Int, error: String?) {
                    FLog.e(
                        TAG,
                        "downloadLocalInterfaceSubpackage error, $appletId, ${pkg.filename}," + error
                    )
                    FinRequestManager.onRequestWithoutDuplicateFailure(
                        statusCode,
                        error.nullToEmpty(),
                        finRequest
                    ) { newFinRequest ->
                        downloadLocalInterfaceSubpackage(
                            applet,
                            appletId,
                            appletType,
                            appletVersion,
                            indexMD5,
                            pkg,
                            url,
                            filename,
                            dataMap,
                            newFinRequest,
                            callback
                        )
                    }
                }

                // Progress from the handler goes straight to the callback given to this method,
                // not through finRequest.
                override fun onProgress(progress: Int, extras: String?) {
                    callback.onProgress(progress, extras)
                }
            })
    }



    /**
     * Lists files under the applet's store directory that lie outside the current version and
     * indexMD5, for cleanOldArchives to delete. It returns null when the applet, id, type or
     * fileMd5 is missing or blank, when the directory is absent, or when it has no type-named
     * subfolders.
     */
    private fun getOldAppletArchiveFiles(applet: FinApplet?): List<File>? {
        applet ?: return null

        val appletId = applet.id
        if (appletId.isNullOrBlank()) {
            return null
        }
        val appletType = applet.appletType
        if (appletType.isNullOrBlank()) {
            return null
        }
        val indexMD5 = applet.fileMd5
        if (indexMD5.isNullOrBlank()) {
            return null
        }

        val file = getAppletStoreDir(application, storeConfig.storeName, appletId)
        if (!file.exists() || !file.isDirectory) {
            return null
        }

        // Only subfolders whose name equals a FinAppletType value are walked; other entries in the
        // applet directory are ignored.
        val files = file.listFiles(AppletTypeFilter)
        if (files.isNullOrEmpty()) {
            return null
        }

        val indexVersion = applet.version
        val packages = applet.packages
        // Each type folder is walked with collectFiles, and the lists from all folders are
        // flattened into one.
        val archiveFiles = files.map { subFile ->
            val fileName = subFile.name
            collectFiles(subFile, FileFilter { file ->
                if (file == null) {
                    return@FileFilter false
                }
                val path = file.absolutePath

                // With subpackages, ".downloading" files are always left out. In the applet's own
                // type folder, a file is kept only when its path lacks "<version>/<indexMD5>/". In
                // any other type folder, everything is kept unless that folder is release or
                // trial. Example with version "2" and md5 "m": ".../release/1/x/a.zip" is kept and
                // ".../release/2/m/a.zip" is not.
                if (!packages.isNullOrEmpty()) {
                    if (path.endsWith(".downloading")) {
                        return@FileFilter false
                    }
                    if (fileName == appletType) {
                        return@FileFilter packages.find {
                            path.contains("${indexVersion}/${indexMD5}/")
                        } == null
                    }
                    return@FileFilter fileName != FinAppletType.RELEASE.value && fileName != FinAppletType.TRIAL.value
                }
                // Without subpackages, only the applet's own type folder counts. Any file there
                // outside the current "<version>/<indexMD5>/" path is treated as old, partial
                // downloads included.
                fileName == appletType && !path.contains("${indexVersion}/${indexMD5}/")
            })
        }.flatten()

        FLog.d(TAG, "getOldAppletArchiveFiles ${archiveFiles.map { it.absolutePath }}")
        return archiveFiles
    }

    /**
     * Downloads the applet's main archive. ftpkgUrl takes precedence over url and switches on
     * ftpkg mode, which changes the archive name and verifies with SHA-256 instead of MD5. With
     * neither URL set, the callback gets 12012 at once and no request is made.
     */
    fun downloadApplet(
        from: Int,
        applet: FinApplet,
        frameworkVersion: String?,
        callback: FinCallback<File>
    ) {
        var appletDownloadUrl = applet.url.nullToEmpty()
        var isFtpkgMode = false
        if (!TextUtils.isEmpty(applet.ftpkgUrl)) {
            appletDownloadUrl = applet.ftpkgUrl.nullToEmpty()
            isFtpkgMode = true
        }
        if (appletDownloadUrl.isBlank()) {
            callback.onError(
                12012,
                application.getString(R.string.fin_applet_applet_url_null).orDefault()
            )
            return
        }

        // The request carries the SDK default headers plus "organId" set to the group id, or an
        // empty string when there is none.
        val withGroupId = applet.groupId.nullToEmpty()
        val downloadRequest = Request.Builder()
            .addDefaultHeaders(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
            .addHeader("organId", withGroupId)
            .url(appletDownloadUrl)
            .build()

        // The KeyedRequest is keyed by the download URL. The actual download runs in the lambda
        // given to requestWithoutDuplicate, so whether and when it starts is decided by
        // FinRequestManager.
        val finRequest = KeyedRequest(appletDownloadUrl, downloadRequest, callback)
        FinRequestManager.requestWithoutDuplicate(finRequest) {
            downloadAppletFile(
                from,
                applet,
                appletDownloadUrl,
                frameworkVersion,
                isFtpkgMode,
                finRequest
            )
        }
    }

    /**
     * Makes one HTTP attempt for the main archive, with results arriving on OkHttp's callback
     * thread. Every failure path goes through retryDownloadAppletFile, which lets
     * FinRequestManager decide whether to run this again with a new request.
     */
    private fun downloadAppletFile(
        from: Int,
        applet: FinApplet,
        appletDownloadUrl: String,
        frameworkVersion: String?,
        isFtpkgMode: Boolean,
        finRequest: KeyedRequest<File>
    ) {
        // Null id, MD5 and SHA-256 become empty strings, and an empty expected value later means
        // the checksum is not compared.
        val appletId = applet.id.nullToEmpty()
        val indexMD5 = applet.fileMd5.nullToEmpty()
        val ftpkgSha256 = applet.ftpkgSha256.nullToEmpty()
        FLog.d(TAG, "downloadApplet frameworkVersion:${frameworkVersion};finRequest:$finRequest")
        logDownloadRequest(appletId, appletDownloadUrl)
        client.newCall(finRequest.request).enqueue(object : Callback {
            // Network errors fail with 12024. The exception message is logged and reported as an
            // event but is not passed to the failure handler.
            override fun onFailure(call: Call, e: IOException) {
                val msg = e.message.nullToEmpty()
                logDownloadResponse(false, appletId, appletDownloadUrl, null, msg)

                retryDownloadAppletFile(
                    from, 12024,
                    application.getString(R.string.fin_applet_error_code_download_applet_file_failed),
                    applet,
                    appletDownloadUrl, frameworkVersion, isFtpkgMode, finRequest
                )
                reportDownloadEvent(
                    applet.appletType,
                    appletId,
                    applet.version,
                    applet.sequence,
                    applet.inGrayRelease,
                    frameworkVersion,
                    applet.groupId,
                    appletDownloadUrl,
                    msg,
                    from
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code()
                FLog.d(TAG, "statusCode : $statusCode")
                // On a 200 response, the body is saved to a temporary file first and checked for
                // size and checksum. Only then is it renamed to the archive name.
                if (statusCode == 200) {
                    val appletPath = buildStorePath(
                        application,
                        storeConfig.storeName,
                        appletId,
                        applet.appletType.nullToEmpty(),
                        applet.version.nullToEmpty(),
                        indexMD5
                    )
                    val file = File(appletPath)
                    if (!file.exists()) {
                        try {
                            file.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The archive name depends on the id and ftpkg mode. The temporary file is the
                    // same name plus ".downloading".
                    val archiveName = getArchiveName(appletId, isFtpkgMode)
                    val targetFile = saveResponseBody(
                        response,
                        finRequest,
                        appletId,
                        appletDownloadUrl,
                        archiveName,
                        applet.appletType.nullToEmpty(),
                        applet.version.nullToEmpty(),
                        indexMD5
                    )
                    // An empty or unsaved body counts as a download failure and uses 12024.
                    if (targetFile == null || targetFile.length() <= 0L) {
                        retryDownloadAppletFile(
                            from, 12024,
                            application.getString(R.string.fin_applet_error_code_download_applet_file_failed),
                            applet,
                            appletDownloadUrl, frameworkVersion, isFtpkgMode, finRequest
                        )
                        return
                    }
                    // The expected value is ftpkgSha256 in ftpkg mode and the applet's fileMd5
                    // otherwise. When that value is empty the file is accepted unchecked; a
                    // mismatch fails with 12018.
                    val md5 = if (isFtpkgMode) targetFile.getFtpkgSha256() else targetFile.getFileMd5()

                    val check = if (isFtpkgMode) ftpkgSha256 else indexMD5
                    if (check.hasText() && check != md5) {
                        logDownloadResponse(
                            false,
                            appletId,
                            appletDownloadUrl,
                            archiveName,
                            application.getString(R.string.fin_applet_applet_md5_failed)
                        )
                        retryDownloadAppletFile(from, 12018,
                            application.getString(R.string.fin_applet_applet_md5_failed).orDefault(),
                            applet,
                            appletDownloadUrl, frameworkVersion, isFtpkgMode, finRequest)
                        return
                    }

                    // Any archive already at the final path is removed first, because
                    // File.renameTo does not overwrite an existing file on every platform. A
                    // failed rename fails with 12024.
                    val resultFile = File(this@FinAppDownloader.appletPath(appletPath, archiveName))
                    if (resultFile.exists()) {
                        resultFile.delete()
                    }
                    val isSuccess = targetFile.renameTo(resultFile)

                    if (!isSuccess) {
                        retryDownloadAppletFile(
                            from, 12024,
                            application.getString(R.string.fin_applet_error_code_download_applet_file_failed),
                            applet,
                            appletDownloadUrl, frameworkVersion, isFtpkgMode, finRequest
                        )
                        return
                    }

                    logDownloadResponse(true, appletId, appletDownloadUrl, resultFile.name, null)
                    FinRequestManager
                        .onRequestWithoutDuplicateSuccess(finRequest, resultFile)
                } else {
                    // Non-200 responses become an ApiError whose translated code and message, with
                    // 12024 as the fallback, drive both the failure and the reported event.
                    ApiError.convert(response).translateSpecificError(
                        12024,
                        application.getString(R.string.fin_applet_error_code_download_applet_file_failed),
                        application
                    ).apply {
                        val msg = getErrorMsg(application).nullToEmpty()
                        logDownloadResponse(false, appletId, appletDownloadUrl, null, msg)

                        retryDownloadAppletFile(
                            from, getErrorLocalCode(application),
                            msg,
                            applet,
                            appletDownloadUrl, frameworkVersion, isFtpkgMode, finRequest
                        )
                        reportDownloadEvent(
                            applet.appletType,
                            appletId,
                            applet.version,
                            applet.sequence,
                            applet.inGrayRelease,
                            frameworkVersion,
                            applet.groupId,
                            appletDownloadUrl,
                            msg,
                            from
                        )
                    }
                }
            }
        })
    }

    /**
     * Passes the error code and message to FinRequestManager together with a lambda. The lambda
     * repeats downloadAppletFile with the same arguments and the new KeyedRequest it is given.
     */
    private fun retryDownloadAppletFile(
        from: Int,
        flag: Int,
        errMsg: String,
        applet: FinApplet,
        appletDownloadUrl: String,
        frameworkVersion: String?,
        isFtpkgMode: Boolean,
        finRequest: KeyedRequest<File>
    ) {
        FinRequestManager.onRequestWithoutDuplicateFailure(
            flag, errMsg,
            finRequest
        ) { newFinRequest ->
            downloadAppletFile(
                from, applet,
                appletDownloadUrl,
                frameworkVersion,
                isFtpkgMode,
                newFinRequest
            )
        }
    }

    /**
     * Joins a directory and a file name with one slash. "/data/app/" or "/data/app" with "a.zip"
     * both give "/data/app/a.zip". Only one trailing slash is removed.
     */
    fun appletPath(appletPath: String, filename: String): String =
        "${appletPath.removeSuffix("/")}/$filename"

    // 子包下载
    fun downloadSubpackageByInfo(
        info: FinAppInfo,
        pkg: Package,
        callback: FinCallback<File>
    ) {
        // Converts the app info into a FinApplet and never forces a download, so a subpackage file
        // already on disk is reused.
        val from = info.from
        val frameworkVersion = info.frameworkVersion
        val finApplet = info.toFinApplet()
        downloadSubpackage(
            from = from,
            forceDownload = false,
            frameworkVersion = frameworkVersion,
            applet = finApplet,
            pkg = pkg,
            callback = callback
        )
    }

    /**
     * Pulls the fields that the download chain needs out of the applet once and passes them along
     * with it. extraData is cast to a map for the local interface route.
     */
    fun downloadSubpackage(
        from: Int,
        forceDownload: Boolean,
        frameworkVersion: String?,
        applet: FinApplet,
        pkg: Package,
        callback: FinCallback<File>
    ) {
        val appletId = applet.id.nullToEmpty()
        val appletVersion = applet.version
        val sequence = applet.sequence
        val appletType = applet.appletType
        val indexMD5 = applet.fileMd5.nullToEmpty()
        val inGrayRelease = applet.inGrayRelease
        val withGroupId = applet.groupId

        val extraData = applet.extraData

        prepareSubpackageDownload(
            from = from,
            forceDownload = forceDownload,
            applet = applet,
            appletId = appletId,
            appletVersion = appletVersion,
            sequence = sequence,
            appletType = appletType,
            indexMD5 = indexMD5,
            inGrayRelease = inGrayRelease,
            frameworkVersion = frameworkVersion,
            groupId = withGroupId,
            pkg = pkg,
            extraData = extraData as Map<String, Any>?,
            callback = callback
        )
    }

    private fun prepareSubpackageDownload(
        from: Int,
        forceDownload: Boolean,
        applet: FinApplet,
        appletId: String,
        appletVersion: String?,
        sequence: Int?,
        appletType: String?,
        indexMD5: String,
        inGrayRelease: Boolean?,
        frameworkVersion: String?,
        groupId: String?,
        pkg: Package,
        extraData: Map<String, Any>?,
        callback: FinCallback<File>
    ) {
        // As for the main archive, ftpkgUrl wins over fileUrl. A blank URL fails with 12013 and a
        // blank package name with 12014; both go directly to callback without a request.
        var appletDownloadUrl = pkg.fileUrl.nullToEmpty()
        var isFtpkgMode = false
        if (!TextUtils.isEmpty(pkg.ftpkgUrl)) {
            appletDownloadUrl = pkg.ftpkgUrl.toString()
            isFtpkgMode = true
        }
        if (appletDownloadUrl.isBlank()) {
            callback.onError(
                12013,
                application.getString(R.string.fin_applet_error_code_applet_subpackage_download_url_invalid).orDefault()
            )
            return
        }
        val previousFilename = pkg.name
        if (previousFilename.isNullOrBlank()) {
            callback.onError(
                12014,
                application.getString(R.string.fin_applet_error_code_applet_subpackage_filename_invalid).orDefault()
            )
            return
        }
        // The on-disk name is the package name plus the suffix for the mode, so "sub1" becomes
        // "sub1.ftpkg.z" or "sub1.zip".
        val filename = if (isFtpkgMode) "$previousFilename.ftpkg.z" else "$previousFilename.zip"
        val downloadRequest = Request.Builder()
            .addDefaultHeaders(storeConfig.sdkKey, storeConfig.fingerprint, storeConfig.cryptType)
            .addHeader("organId", groupId.nullToEmpty())
            .url(appletDownloadUrl)
            .build()
        val finRequest = KeyedRequest(appletDownloadUrl, downloadRequest, callback)

        // Inside the lambda, the applet's isLocalInterfaceApplet flag picks the handler route or
        // the HTTP route. Both finish through the same finRequest.
        FinRequestManager.requestWithoutDuplicate(finRequest) {
            if (applet.isLocalInterfaceApplet) {
                downloadLocalInterfaceSubpackage(
                    applet,
                    appletId,
                    appletType.nullToEmpty(),
                    appletVersion.nullToEmpty(),
                    indexMD5,
                    pkg,
                    appletDownloadUrl,
                    filename,
                    extraData,
                    finRequest,
                    callback
                )
            } else {
                downloadSubpackageFile(
                    from, applet,
                    appletId,
                    appletVersion,
                    sequence,
                    appletType,
                    indexMD5,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    pkg,
                    appletDownloadUrl,
                    filename,
                    isFtpkgMode,
                    forceDownload,
                    finRequest
                )
            }
        }
    }

    /**
     * Makes one HTTP attempt for a subpackage. Failures go through retryDownloadSubpackage, and a
     * 200 response goes through verifyAndRenameSubpackage.
     */
    private fun downloadSubpackageFile(
        from: Int,
        applet: FinApplet,
        appletId: String,
        appletVersion: String?,
        sequence: Int?,
        appletType: String?,
        indexMD5: String?,
        inGrayRelease: Boolean?,
        frameworkVersion: String?,
        groupId: String?,
        pkg: Package,
        appletDownloadUrl: String,
        filename: String,
        isFtpkgMode: Boolean,
        forceDownload: Boolean,
        finRequest: KeyedRequest<File>
    ) {
        FLog.d(TAG, "downloadSubpackage finRequest : $finRequest")
        val appletPath = buildStorePath(
            application,
            storeConfig.storeName,
            appletId,
            appletType.nullToEmpty(),
            appletVersion.nullToEmpty(),
            indexMD5
        )+filename

        // targetFile is the final location. saveResponseBody writes the download beside it with a
        // ".downloading" suffix, and it is renamed onto targetFile only after the checks pass.
        val targetFile = File(appletPath)
        // Unless forceDownload is set, a file already at the target path counts as done. It is
        // returned without checking its checksum again.
        if (!forceDownload && targetFile.exists()) {
            FLog.d(TAG, "downloadSubpackage $filename already exist")
            FinRequestManager.onRequestWithoutDuplicateSuccess(finRequest, targetFile)
            return
        }

        logDownloadRequest(appletId, appletDownloadUrl)
        client.newCall(finRequest.request).enqueue(object : Callback {
            // Network errors fail with 12017 and are reported with the exception message.
            override fun onFailure(call: Call, e: IOException) {
                val msg = e.message.nullToEmpty()
                logDownloadResponse(false, appletId, appletDownloadUrl, null, msg)

                retryDownloadSubpackage(
                    from, 12017,
                    application.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).orDefault(),
                    applet,
                    appletId,
                    appletVersion,
                    sequence,
                    appletType,
                    indexMD5, inGrayRelease, frameworkVersion,
                    groupId, pkg, appletDownloadUrl,
                    filename, isFtpkgMode, forceDownload, finRequest
                )
                reportDownloadEvent(
                    appletType,
                    appletId,
                    appletVersion,
                    sequence,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    appletDownloadUrl,
                    msg,
                    from
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code()
                FLog.d(TAG, "statusCode : $statusCode")

                if (statusCode == 200) {
                    // The expected checksum comes from the package: ftpkgSha256 in ftpkg mode and
                    // fileMd5 otherwise. The applet-level indexMD5 is not used here.
                    val check = if (isFtpkgMode) pkg.ftpkgSha256 else pkg.fileMd5

                    val file = saveResponseBody(
                        response,
                        finRequest,
                        appletId,
                        appletDownloadUrl,
                        filename,
                        appletType.nullToEmpty(),
                        appletVersion.nullToEmpty(),
                        indexMD5
                    )
                    verifyAndRenameSubpackage(
                        from, file, targetFile, applet,
                        appletId,
                        appletVersion,
                        sequence,
                        appletType,
                        indexMD5,
                        check,
                        isFtpkgMode,
                        inGrayRelease,
                        groupId,
                        filename,
                        pkg,
                        appletDownloadUrl,
                        frameworkVersion,
                        finRequest,
                        forceDownload
                    )
                } else {
                    // Non-200 responses go through ApiError with 12017 as the fallback code, and
                    // the translated code is used for the retry.
                    ApiError.convert(response).translateSpecificError(
                        12017,
                        application.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).orDefault(),
                        application
                    ).apply {
                        val msg = getErrorMsg(application).nullToEmpty()
                        logDownloadResponse(false, appletId, appletDownloadUrl, null, msg)

                        retryDownloadSubpackage(
                            from, getErrorLocalCode(application),
                            msg,
                            applet,
                            appletId,
                            appletVersion,
                            sequence,
                            appletType,
                            indexMD5, inGrayRelease, frameworkVersion,
                            groupId, pkg, appletDownloadUrl,
                            filename, isFtpkgMode, forceDownload, finRequest
                        )
                        reportDownloadEvent(
                            appletType,
                            appletId,
                            appletVersion,
                            sequence,
                            inGrayRelease,
                            frameworkVersion,
                            groupId,
                            appletDownloadUrl,
                            msg,
                            from
                        )
                    }
                }
            }
        })
    }

    /**
     * Streams the response body into "<store path>/<filename>.downloading" and returns that file.
     * It returns null when nothing was written or anything was thrown. Renaming and verification
     * are left to the caller, and both streams are closed in every case.
     */
    private fun saveResponseBody(
        response: Response,
        finRequest: KeyedRequest<File>,
        appletId: String,
        appletDownloadUrl: String,
        filename: String,
        appletType: String,
        appletVersion: String,
        indexMD5: String?
    ): File? {
        var source: InputStream? = null
        var output: FileOutputStream? = null
        val appletPath = buildStorePath(
            application,
            storeConfig.storeName,
            appletId,
            appletType,
            appletVersion,
            indexMD5
        )
        val file = File(appletPath)
        if (!file.exists()) {
            try {
                file.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var tempFile: File? = null
        try {
            // The ".downloading" suffix keeps a partial file apart from the final name that
            // getLocalApplet and the subpackage shortcut look for.
            tempFile = File(this.appletPath(appletPath, filename) + ".downloading")

            // A null body makes the !! throw, and the catch below turns that into a null result.
            source = response.body()!!.byteStream()
            // OkHttp reports -1 when the length is unknown, so totalLen in progress events can be
            // -1.
            val totalLen = response.body()!!.contentLength().toInt()
            output = FileOutputStream(tempFile)
            // Data is copied in 4096-byte chunks, and writtenLen keeps the running byte count sent
            // in progress reports.
            val buf = ByteArray(4096)
            var len = 0
            var writtenLen = 0
            var logTime = 0L
            while (true) {
                len = source.read(buf)
                if (len < 0) {
                    break
                }
                output.write(buf, 0, len)
                writtenLen += len

                // Progress is reported at most every 500 ms
                finRequest.callback.also {
                    if (it != null) {
                        val now = System.currentTimeMillis()
                        // The first chunk only starts the clock, so a body that finishes within
                        // 500 ms sends no progress at all. Later reports pass the HTTP status code
                        // as the progress value and a JSON string such as
                        // {"totalLen":1000,"writtenLen":512} as extras.
                        if (logTime == 0L) {
                            logTime = now
                        } else if (now - logTime >= 500) {
                            logTime = now
                            it.onProgress(
                                response.code(), JSONObject().put("totalLen", totalLen)
                                    .put("writtenLen", writtenLen).toString()
                            )
                        }
                    }
                }
            }
            output.flush()
            // A zero-length file is deleted and null is returned, so callers treat an empty body
            // like a failed download.
            if (tempFile.length() <= 0) {
                tempFile.delete()
                tempFile = null
            }
            return tempFile
        } catch (e: Throwable) {
            e.printStackTrace()
            logDownloadResponse(false, appletId, appletDownloadUrl, filename, e.localizedMessage)
            tempFile?.delete()
            return null
        } finally {
            CloseUtils.closeQuietly(source, output)
        }
    }

    /**
     * Accepts the saved temporary file only when it is non-empty and, if check has text, its MD5
     * or ftpkg SHA-256 matches. A mismatch deletes the temporary file and fails with 12019. A
     * missing file or a failed rename fails with 12017. On success the file replaces any older
     * targetFile, and that path goes to FinRequestManager.
     */
    private fun verifyAndRenameSubpackage(
        from: Int, file: File?, targetFile: File, applet: FinApplet,
        appletId: String,
        appletVersion: String?,
        sequence: Int?,
        appletType: String?,
        indexMD5: String?,
        check: String?,
        isFtpkgMode: Boolean,
        inGrayRelease: Boolean?,
        groupId: String?,
        filename: String,
        pkg: Package,
        appletDownloadUrl: String,
        frameworkVersion: String?,
        finRequest: KeyedRequest<File>,
        forceDownload: Boolean
    ) {
        if (file != null && file.length() > 0L) {
            val md5 = if (isFtpkgMode) file.getFtpkgSha256() else file.getFileMd5()
            if (check.hasText() && md5 != check) {
                file.delete()
                logDownloadResponse(
                    false,
                    appletId,
                    appletDownloadUrl,
                    filename,
                    application.getString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed).orDefault()
                )
                retryDownloadSubpackage(
                    from, 12019,
                    application.getString(R.string.fin_applet_error_code_applet_subpackage_check_md5_failed).orDefault(),
                    applet,
                    appletId,
                    appletVersion,
                    sequence,
                    appletType,
                    indexMD5, inGrayRelease, frameworkVersion,
                    groupId, pkg, appletDownloadUrl,
                    filename, isFtpkgMode, forceDownload, finRequest
                )
                return
            }

            // An older targetFile is deleted first so that renameTo is not blocked by an existing
            // file.
            if (targetFile.exists()) {
                targetFile.delete()
            }

            val isSuccess = file.renameTo(targetFile)
            if (!isSuccess) {
                retryDownloadSubpackage(
                    from, 12017,
                    application.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).orDefault(),
                    applet,
                    appletId,
                    appletVersion,
                    sequence,
                    appletType,
                    indexMD5, inGrayRelease, frameworkVersion,
                    groupId, pkg, appletDownloadUrl,
                    filename, isFtpkgMode, forceDownload, finRequest
                )
                return
            }

            logDownloadResponse(true, appletId, appletDownloadUrl, filename, null)
            FinRequestManager.onRequestWithoutDuplicateSuccess(finRequest, targetFile)
        } else {
            retryDownloadSubpackage(
                from, 12017,
                application.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).orDefault(),
                applet,
                appletId,
                appletVersion,
                sequence,
                appletType,
                indexMD5, inGrayRelease, frameworkVersion,
                groupId, pkg, appletDownloadUrl,
                filename, isFtpkgMode, forceDownload, finRequest
            )
        }
    }

    /**
     * Works like retryDownloadAppletFile, but restarts downloadSubpackageFile with the original
     * arguments, including forceDownload, and the new KeyedRequest.
     */
    private fun retryDownloadSubpackage(
        from: Int, flag: Int,
        errMsg: String,
        applet: FinApplet,
        appletId: String,
        appletVersion: String?,
        sequence: Int?,
        appletType: String?,
        indexMD5: String?,
        inGrayRelease: Boolean?,
        frameworkVersion: String?,
        groupId: String?,
        pkg: Package,
        appletDownloadUrl: String,
        filename: String,
        isFtpkgMode: Boolean,
        forceDownload: Boolean,
        finRequest: KeyedRequest<File>
    ) {
        FinRequestManager.onRequestWithoutDuplicateFailure(
            flag,
            errMsg,
            finRequest
        ) { newFinRequest ->
            downloadSubpackageFile(
                from,
                applet,
                appletId, appletVersion, sequence, appletType, indexMD5, inGrayRelease,
                frameworkVersion,
                groupId,
                pkg,
                appletDownloadUrl,
                filename,
                isFtpkgMode,
                forceDownload,
                newFinRequest
            )
        }
    }

    /**
     * Records a download error only for applets of type "release" while the store is not offline.
     * Other types and offline stores are skipped without notice. The timestamp is taken when this
     * is called, which in every caller here is after the failure hand-off.
     */
    private fun reportDownloadEvent(
        appletType: String?,
        appletId: String?,
        appletVersion: String?,
        sequence: Int?,
        inGrayRelease: Boolean?,
        frameworkVersion: String?,
        groupId: String?,
        url: String?,
        msg: String?,
        from: Int
    ) {
        if (appletType == "release" && !storeConfig.isOffline) {
            eventRecorder.recordApiError(
                appletId,
                appletVersion,
                sequence,
                inGrayRelease,
                frameworkVersion,
                groupId,
                storeConfig.apiServer,
                url,
                msg,
                System.currentTimeMillis(),
                from,
                ReportEventStore.ReportMode.APPLET_RUNNING_DEFAULT_OR_DIRECT
            )
        }
    }

    companion object {
        /**
         * Tag used by every FLog call in this class.
         */
        private const val TAG = "FinAppDownloader"
    }

    /**
     * Collects old archive files for the applet and deletes them. When nothing qualifies, the null
     * result is passed on to deleteFiles.
     */
    fun cleanOldArchives(applet: FinApplet?) {
        val files = getOldAppletArchiveFiles(applet)
        deleteFiles(files)
    }
}
