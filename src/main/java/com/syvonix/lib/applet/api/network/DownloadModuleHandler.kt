/*
 * Downloads a file for an applet, either through a host-supplied network handler or with its own
 * OkHttp call, and saves it into the applet's temp or user directory. downloadFile checks the
 * target path, then asks resolveDelegateHandler whether a delegate handles the request; if none
 * does, it checks the URL and domain and builds a one-off client with progress reporting, timeouts
 * and optional profiling. OkHttp calls are kept in tasks under the task key so cancelTask and
 * cancelAll can stop them; DownloadCallback removes each entry once the call finishes or fails.
 * Header events, progress events and final results are posted to the main thread before they reach
 * the JS bridge or the ICallback, so headers are queued ahead of the result.
 */
package com.syvonix.lib.applet.api.network

import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.debugger.setup.NetworkLogInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.trustAllCertificates
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.HeaderUtils
import com.syvonix.lib.applet.utils.CloseUtils
import com.syvonix.lib.applet.utils.HttpClientUtils
import com.syvonix.lib.applet.utils.OkHttpConfigurer
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressUtils
import com.syvonix.lib.applet.utils.RefererUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * DownloadModuleHandler
 */
internal class DownloadModuleHandler(
    private val host: Host
) {

    /**
     * Created on first use from the host's activity and app config; downloads without a filePath
     * are written here.
     */
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(host.activity, host.appConfig)
    }

    /**
     * Created on first use; used only when the caller passes a filePath under the user scheme.
     */
    private val usrDirProvider: AppletUsrDirProvider by lazy {
        AppletUsrDirProvider.createByAppConfig(host.activity, host.appConfig)
    }

    /**
     * Only calls that reach the OkHttp path are tracked in tasks; blank or missing URLs, failed
     * domain checks and delegated downloads never enter the map.
     */
    fun downloadFile(marker: String, param: JSONObject, callback: ICallback) {
        val finAppConfig = host.finAppConfig
        val finAppInfo = host.finAppInfo
        val filePath = param.optString("filePath")
        val scheme = "finfile://usr/"

        if (!filePath.isNullOrEmpty() && !filePath.startsWith(scheme)) {
            callback.fail("permission denied, open $filePath")
            return
        }

        // 获取taskId
        val taskId = param.optString("taskId")
        // The default is the temp directory; any non-empty filePath switches the target to the
        // user directory.
        var targetDir = tempDirProvider.dirForWrite.absolutePath
        if (!filePath.isNullOrEmpty()) {
            targetDir = usrDirProvider.dirForWrite.absolutePath
        }
        // Guards against a provider that resolved to an empty path, which would let the later
        // canonical-path check compare against nothing.
        if (TextUtils.isEmpty(targetDir)) {
            callback.onFail()
            return
        }

        // Delegation is decided before the URL and domain checks, so a delegate receives the raw
        // param and must do its own validation.
        val delegateHandler = resolveDelegateHandler(marker, finAppConfig)
        if (delegateHandler != null) {
            downloadViaHandler(
                handler = delegateHandler,
                finAppInfo = finAppInfo,
                param = param,
                callback = callback,
                taskId = taskId,
                filePath = filePath,
                targetDir = targetDir
            )
            return
        }

        //获取下载相关的参数
        val url = param.optString("url")
        // A blank or missing URL falls through to the bare onFail in the else branch.
        if (!url.isNullOrBlank()) {
            var timeout = param.optLong("timeout")
            // A missing, zero or negative timeout becomes 60000 ms; for example, timeout -5
            // becomes 60000, while 3000 is kept and applied to connect, read and write.
            timeout = if (timeout > 0) timeout else 60 * 1000

            //判断url是否合法
            if (!URLUtil.isValidUrl(url)) {
                callback.onFail(apiFail(marker, "Not a web url($url)"))
                return
            }

            // Without a domain checker the call fails rather than skipping the check.
            val domainChecker = host.finContext.domainChecker
            if (domainChecker == null) {
                callback.onFail()
                return
            }

            // Any result other than LEGAL is passed to illegalDomain unchanged, so the caller can
            // tell which rule rejected the URL.
            val result = domainChecker.checkDownloadDomain(url)
            if (result != DomainCheckResult.LEGAL) {
                callback.illegalDomain(marker, result)
                return
            }

            //header和referer，user-agent
            val headerTemp = param.optJSONObject("header")
            // Later puts win: the default User-Agent is overridden by the app config header, and
            // both are overridden by the per-request header object.
            val headers = mutableMapOf("User-Agent" to RequestModuleHandler.userAgent)
            headers.putAll(finAppConfig.header ?: emptyMap())
            headers.putAll(OkHttpUtil.jsonToMap(headerTemp))
            val referer = RefererUtils.getReferer(finAppInfo)
            // Referer is added only when no Referer header came from config or request and the app
            // has a non-empty referer.
            if (!HeaderUtils.containsHeader(headers, "Referer") && referer.isNotEmpty()) {
                headers["Referer"] = referer
            }
            val enableProfile = param.optBoolean("enableProfile", true)
            // Profiling is on unless the caller passes enableProfile false; the collector is
            // attached to the client below and read after the body is saved.
            val profileFactory = if (enableProfile) ProfileCollector() else null
            //生成request，然后把该task放到数组里面,下载完成后会清除
            val request = Request.Builder()
                .headers(Headers.of(headers))
                .url(url)
                .build()

            //定义progress回调，然后添加到client的interceptor里面
            val builder = host.finContext.okHttpUtil.client.newBuilder()
            // ProgressUtils wraps the builder so reads of the response body report bytes; this
            // listener object is private to one download, so lastUpdate is not shared between
            // calls.
            val progressBuilder = ProgressUtils.addProgressListener(builder, object : ProgressListener {
                var lastUpdate = 0L

                override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                    // Throttles events to at most one per 200 ms, but the final done event is
                    // always sent; lastUpdate starts at 0, so the first callback always fires.
                    if (System.currentTimeMillis() - lastUpdate >= 200 || done) {
                        lastUpdate = System.currentTimeMillis()
                        // Checks the caller's taskId rather than the stored key, so events are
                        // sent only while that key is in tasks; after cancelTask removes it, no
                        // further progress is sent.
                        if (tasks.containsKey(taskId)) {
                            //计算进度百分比
                            var progress = 100 * bytesRead / (if (contentLength != 0L) contentLength else 1L)
                            progress = if (progress < 0) 0 else progress
                            var length = if (contentLength < 0) 0L else contentLength
                            val progressUpdate = mutableMapOf<String, Any>("taskId" to taskId)
                            //组装返回值
                            progressUpdate["progress"] = progress
                            progressUpdate["totalBytesWritten"] = bytesRead
                            progressUpdate["totalBytesExpectedToWrite"] = length
                            host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(progressUpdate), 0, null)
                        }
                    }
                }
            })

            //使用新的client来处理下载的interceptor，这样不会影响其他下载
            val newClient = OkHttpConfigurer.configure(
                progressBuilder
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .addNetworkInterceptor(NetworkLogInterceptor()),
                finAppConfig,
                NetWorkAPI.DownloadFile
            )

            // Applied to the per-download builder only, so the shared client keeps its normal
            // certificate handling.
            if (finAppConfig.isIgnoreWebviewCertAuth) {
                newClient.trustAllCertificates()
            }

            // With profiling on, the builder gets the collector as event listener and its own pool
            // holding at most one idle connection for five minutes, apart from the shared client's
            // pool.
            if (profileFactory != null) {
                newClient.eventListener(profileFactory)
                newClient.connectionPool(ConnectionPool(1, 5, TimeUnit.MINUTES))
            }

            //组装task，放进map里面跟踪
            val task = newClient.build().newCall(request)
            // 唯一id设置为taskId，如果未传taskId，则使用当前时间戳
            val realTaskId = if (!taskId.isNullOrEmpty()) taskId else System.currentTimeMillis().toString()
            // Reusing a taskId replaces the earlier entry, so cancelTask can then reach only the
            // newest call with that id.
            tasks[realTaskId] = task

            //开始下载
            task.enqueue(
                DownloadCallback(
                    callback = callback,
                    marker = marker,
                    taskKey = realTaskId,
                    taskId = taskId,
                    filePath = filePath,
                    targetDir = targetDir,
                    enableProfile = enableProfile,
                    profileFactory = profileFactory
                )
            )
        } else {
            callback.onFail()
        }
    }

    /**
     * Cancelling makes OkHttp report a failure, which DownloadFailureTask turns into "abort"; an
     * unknown id does nothing.
     */
    fun cancelTask(taskID: String) {
        tasks[taskID]?.cancel()
        tasks.remove(taskID)
    }

    /**
     * Cancels every tracked OkHttp call, then empties the map; delegated downloads are not in the
     * map and are not affected.
     */
    fun cancelAll() {
        tasks.values.forEach {
            it.cancel()
        }
        tasks.clear()
    }

    /**
     * Copies the file the delegate produced into targetDir and reports it in the same form as an
     * OkHttp download, with headers first and the result second.
     */
    private fun downloadViaHandler(
        handler: IAppletNetWorkRequestHandler,
        finAppInfo: com.syvonix.lib.applet.client.FinAppInfo,
        param: JSONObject,
        callback: ICallback,
        taskId: String,
        filePath: String,
        targetDir: String
    ) {
        handler.getDownloadFileResult(
            finAppInfo,
            param,
            object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                override fun dispatchResult(
                    completeResult: DelegateResult,
                    statusCode: Int,
                    downloadFilePath: String?,
                    headers: Map<String, List<String>>?,
                    errorMsg: String?
                ) {
                    // Any result other than SUCCESS fails with the delegate's message, or an empty
                    // string when it gave none.
                    if (completeResult != DelegateResult.SUCCESS) {
                        callback.fail(errorMsg ?: "")
                        return
                    }
                    // An absent or empty path is treated as failure, because there is nothing to
                    // copy.
                    if (downloadFilePath.isNullOrEmpty()) {
                        callback.fail("downloadFile path is not empty")
                        return
                    }
                    try {
                        val tempFile = File(downloadFilePath)
                        // A directory or a missing path is rejected before any headers are posted.
                        if (!tempFile.exists() || !tempFile.isFile) {
                            callback.fail("downloadFile is not exists")
                            return
                        }
                        val resultHeaders = HeaderConverter.encodeHeaders(headers ?: emptyMap())
                        postHeaders(statusCode, resultHeaders, taskId)

                        // The source extension is kept for generated names; for example,
                        // "/cache/x.pdf" gives ".pdf", and a name without a dot gives "". When
                        // filePath is set, the extension is ignored.
                        val path = buildFilePath(tempFile.extension.let { if (it.isEmpty()) "" else ".$it" }, filePath)
                        val targetFile = resolveTargetFile(targetDir, path)
                        // resolveTargetFile can throw IOException for a path outside targetDir;
                        // that error, or a failed copy, reaches the catch below and fails the
                        // callback with the exception message.
                        tempFile.copyTo(targetFile, overwrite = true)
                        val fileUri = resolveFileUri(targetFile, filePath)
                        postResult(fileUri, statusCode, filePath, null, resultHeaders, callback)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.fail(e.message ?: "")
                    }
                }
            },
            object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
                override fun dispatchProgress(params: Map<String, Any?>) {
                    // The delegate's progress map is forwarded unchanged and is not checked
                    // against tasks, unlike the OkHttp progress listener.
                    MainThreadHandler.getHandler().post {
                        host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(params), 0, null)
                    }
                }
            }
        )
    }

    /**
     * Header values are read from result now, then a JSON event is posted on the main thread; it
     * carries the caller's taskId, which may be empty.
     */
    private fun postHeaders(statusCode: Int, result: HeadersResult, taskId: String) {
        val header = result.header
        val cookies = result.cookies
        MainThreadHandler.getHandler().post {
            val json = JSONObject()
                .put("statusCode", statusCode)
                .put("taskId", taskId)
                .put("header", header)
                .put("cookies", cookies)
                .toString()
            host.sendToServiceJSBridge("onTaskHeadersReceived", json, 0, null)
        }
    }

    /**
     * Posts the final callback on the main thread behind any header event already queued there.
     */
    private fun postResult(
        tempFilePath: String?,
        statusCode: Int,
        filePath: String?,
        profile: Map<String, Any?>?,
        result: HeadersResult,
        callback: ICallback
    ) {
        MainThreadHandler.getHandler().post(
            DownloadResultTask(
                tempFilePath = tempFilePath,
                statusCode = statusCode,
                headersResult = result,
                filePath = filePath,
                profile = profile,
                callback = callback
            )
        )
    }

    private fun buildFilePath(ext: String, filePath: String): String {
        val prefix = "tmp_"
        val path = prefix + HashUtils.hash(UUID.randomUUID().toString()) + ext
        return if (filePath.isNotEmpty()) {
            filePath.substringAfter("finfile://usr/")
        } else {
            path
        }
    }

    /**
     * Compares canonical paths so "..", relative segments and symlinks cannot leave targetDir; for
     * example, base /data/usr and path "../x" resolve to /data/x, which fails the prefix test and
     * throws.
     */
    private fun resolveTargetFile(targetDir: String, path: String): File {
        val basePath = File(targetDir).canonicalPath
        // The trailing separator stops a sibling such as /data/usr2/x from passing as if it sat
        // inside /data/usr.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        val file = File(targetDir, path)
        if (!file.canonicalPath.startsWith(prefix)) {
            throw IOException("permission denied, open $path")
        }
        return file
    }

    private fun resolveFileUri(file: File?, filePath: String): String? {
        if (file?.exists() == true) {
            val fileUri = "finfile://${file.name}"
            return if (filePath.isNotEmpty()) {
                filePath
            } else {
                fileUri
            }
        }

        return null
    }

    /**
     * The handler class is loaded from config on every call; it is used only for the marker
     * "downloadFile" and only if it claims the DownloadFile API.
     */
    private fun resolveDelegateHandler(marker: String, config: FinAppConfig): IAppletNetWorkRequestHandler? {
        val handler = NetworkRequestHandlerHolder.loadHandler(config.netWorkRequestHandlerClass)
        if (marker == "downloadFile" &&
            handler != null &&
            handler.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.DownloadFile)
        ) {
            return handler
        }
        return null
    }

    /**
     * OkHttp calls these methods on its own threads, so every callback to the applet is posted to
     * the main thread.
     */
    inner class DownloadCallback(
        private val callback: ICallback,
        private val marker: String,
        private val taskKey: String,
        private val taskId: String,
        private val filePath: String,
        private val targetDir: String,
        private val enableProfile: Boolean,
        private val profileFactory: ProfileCollector?
    ) : Callback {
        /**
         * The failure is posted before the entry is removed; the runnable reads call.isCanceled
         * itself, so the order does not change the reported message.
         */
        override fun onFailure(call: Call, e: IOException) {
            MainThreadHandler.getHandler().post(DownloadFailureTask(e, call))
            tasks.remove(taskKey)
        }

        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            // Headers are posted for every status code, and the body is saved even for error codes
            // such as 404, with that code in the result.
            val result = HeaderConverter.encodeHeaders(HeaderConverter.toHeaderMap(response.headers()))
            postHeaders(statusCode, result, taskId)

            var file: File? = null
            var input: InputStream? = null
            var output: FileOutputStream? = null
            try {
                // The value from HttpClientUtils.fileName is used as the suffix of the generated
                // name; it is ignored when filePath is set.
                val path = buildFilePath(HttpClientUtils.fileName(response), filePath)
                file = resolveTargetFile(targetDir, path)
                // Needed for nested user paths such as "docs/a.zip", whose folder may not exist
                // yet.
                file.parentFile?.mkdirs()
                input = response.body()!!.byteStream()
                output = FileOutputStream(file)
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                output.flush()
            } catch (e: IOException) {
                // A partial file is deleted only once the output stream was opened; an earlier
                // error, such as a path rejected by resolveTargetFile, left nothing on disk.
                if (output != null) {
                    file?.delete()
                }
                file = null
                MainThreadHandler.getHandler().post(DownloadFailureTask(e, call))
                tasks.remove(taskKey)
                return
            } finally {
                // Runs on both the success path and the IOException path, so streams and the
                // response body are released either way.
                CloseUtils.closeQuietly(input, output)
                response.body()?.close()
            }
            // The profile is collected after the body is fully read, so the collector has seen the
            // whole call.
            val profile = if (enableProfile) {
                profileFactory?.collect(host.activity)
            } else null
            postResult(resolveFileUri(file, filePath), statusCode, filePath, profile, result, callback)

            // Removed after the result is posted, so the final progress event still found the
            // entry.
            tasks.remove(taskKey)
        }

        /**
         * The order of cases matters: a cancelled call usually fails with a plain IOException, and
         * checking isCanceled before the timeout case makes it report "abort".
         */
        inner class DownloadFailureTask(private val e: IOException, private val call: Call) : Runnable {
            override fun run() {
                when {
                    e is UnknownHostException -> {
                        callback.unknownHost("downloadFile:fail download fail:")
                    }
                    call.isCanceled -> {
                        callback.fail("abort")
                    }
                    e is SocketTimeoutException -> {
                        callback.fail("time out")
                    }

                    e is SSLPeerUnverifiedException -> {
                        callback.onFail(apiFail(marker, e))
                    }
                    else -> {
                        callback.fail(e.message ?: "")
                    }
                }
                FLog.e("DownloadModuleHandler", "download onFailure : ${e.localizedMessage}")
            }
        }
    }

    /**
     * Builds the success JSON on the main thread; tempFilePath holds the value from
     * resolveFileUri, which is the caller's filePath when one was given.
     */
    class DownloadResultTask(
        private val tempFilePath: String?,
        private val statusCode: Int,
        private val headersResult: HeadersResult,
        private val filePath: String?,
        private val profile: Map<String, Any?>?,
        private val callback: ICallback
    ) : Runnable {
        override fun run() {
            // A null or blank path, meaning the saved file was missing, fails with no detail.
            if (tempFilePath.isNullOrBlank()) {
                callback.onFail()
            } else {
                try {
                    JSONObject().apply {
                        put("statusCode", statusCode)
                        put("header", headersResult.header)
                        put("cookies", headersResult.cookies)
                        // Exactly one of filePath or tempFilePath is set: filePath when the caller
                        // asked for a user path, tempFilePath otherwise.
                        if (!filePath.isNullOrEmpty()) {
                            put("filePath", filePath)
                        } else {
                            put("tempFilePath", tempFilePath)
                        }
                        profile?.let {
                            put("profile", JSONObject(profile))
                        }

                        // onSuccess runs only after all fields are put; a JSONException from any
                        // put goes to onFail instead.
                        callback.onSuccess(this)
                    }
                } catch (e: JSONException) {
                    FLog.e("DownloadModuleHandler", "downloadFile assemble result exception!")
                    callback.onFail()
                }
            }
        }
    }

    /**
     * A concurrent map, because downloadFile adds entries on the caller's thread while OkHttp
     * callback threads remove them.
     */
    private val tasks = ConcurrentHashMap<String, Call>()

    companion object {
    }
}
