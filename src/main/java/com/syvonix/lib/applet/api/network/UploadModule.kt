/*
 * Runs the applet "uploadFile" API. It first resolves the caller's file path, then either hands
 * the upload to a configured delegate handler or sends a multipart POST through OkHttp itself.
 * Direct uploads pass URL and upload-domain checks, merge headers and wrap the body so it reports
 * progress. Each direct call is kept in the shared tasks map so cancelTask and onDestroy can
 * cancel it, and its entry is removed when the call finishes. Progress, header and result events
 * for both direct and delegated uploads go back through handler posts to the JS bridge or the
 * ICallback.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.debugger.setup.NetworkLogInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.trustAllCertificates
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.HeaderUtils
import com.syvonix.lib.applet.utils.OkHttpConfigurer
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequestBody
import com.syvonix.lib.applet.utils.RefererUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLConnection
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

class UploadModule(context: Context, private val host: Host) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    /**
     * Built on first use from the host's shared OkHttp client. The 60000 ms timeouts are the
     * default that buildClient compares against, and certificate checks are relaxed only when the
     * app config's isIgnoreWebviewCertAuth flag is set.
     */
    private val okHttpClient by lazy {
        val finAppConfig = host.finAppConfig
        val ignoreWebviewCertAuth = finAppConfig.isIgnoreWebviewCertAuth

        val builder = host.finContext.okHttpUtil.client
            .newBuilder()
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .addNetworkInterceptor(NetworkLogInterceptor())
            .let { OkHttpConfigurer.configure(it, finAppConfig, NetWorkAPI.UploadFile) }
        if (ignoreWebviewCertAuth) {
            builder.trustAllCertificates()
        }
        builder.build()
    }

    override fun invoke(apiName: String, json: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke $json")
        // optString returns an empty string for a missing key, so a missing filePath or name fails
        // the check below with a bare onFail.
        val filePath = json.optString("filePath")
        val taskId = json.optString("taskId")
        val name = json.optString("name")

        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name)) {
            callback.onFail()
            return
        }

        // A null path, such as a relative path that escapes the source folder, ends the call with
        // the message "file not exists".
        val uploadFilePath = resolveFilePath(filePath) ?: return fail(callback, "file not exists")
        val config = host.finAppConfig
        val finAppInfo = host.finAppInfo

        // Delegation is chosen before the URL and domain checks, so a delegated upload skips them
        // entirely.
        val delegateHandler = findDelegateHandler(apiName, config)
        if (delegateHandler != null) {
            delegateUpload(json, uploadFilePath, delegateHandler, finAppInfo, taskId, callback)
            return
        }

        val url = json.optString("url")
        val domainChecker = host.finContext.domainChecker
        if (domainChecker == null) {
            callback.onFail()
            return
        }
        if (url.isEmpty()) {
            fail(callback, "url is null or nil")
            return
        }

        if (!URLUtil.isValidUrl(url)) {
            callback.onFail(apiFail(apiName, "Not a web url($url)"))
            return
        }

        // Any result other than LEGAL rejects the upload before a request is built.
        val checkResult = domainChecker.checkUploadDomain(url)
        if (checkResult != DomainCheckResult.LEGAL) {
            callback.illegalDomain(apiName, checkResult)
            return
        }

        val header = json.optJSONObject("header")
        val formData = json.optJSONObject("formData")
        // optLong gives 0 when timeout is absent, and buildClient then keeps the default client.
        val timeout = json.optLong("timeout")

        val data = OkHttpUtil.jsonToMap(formData)
        // Later putAll calls overwrite earlier keys, so caller headers beat app-config headers,
        // which beat the default User-Agent. Referer is added only when the merged map has none
        // and the derived value is non-empty.
        val defaultHeaders = mutableMapOf("User-Agent" to RequestModuleHandler.userAgent)
        defaultHeaders.putAll(config.header ?: emptyMap())
        defaultHeaders.putAll(OkHttpUtil.jsonToMap(header))
        val referer = RefererUtils.getReferer(finAppInfo)
        if (!HeaderUtils.containsHeader(defaultHeaders, "Referer") && referer.isNotEmpty()) {
            defaultHeaders["Referer"] = referer
        }
        val headers = Headers.of(defaultHeaders)

        val file = File(uploadFilePath)
        // The type is guessed from the file extension, for example "a.png" gives "image/png"; an
        // unknown extension falls back to application/octet-stream.
        val contentType = URLConnection.guessContentTypeFromName(uploadFilePath) ?: "application/octet-stream"
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        data.forEach {
            multipartBuilder.addFormDataPart(it.key, it.value)
        }
        val requestBody = RequestBody.create(MediaType.parse(contentType), file)
        // The file goes in after the form fields, under the caller's field name and with the
        // file's own name as the filename.
        multipartBuilder.addFormDataPart(name, file.name, requestBody)

        val multipartBody = multipartBuilder.build()

        val request = Request.Builder()
            .headers(headers)
            .url(url)
            .post(ProgressRequestBody(multipartBody, object : ProgressListener {

                // Starts at 0, so the first progress callback is always reported.
                private var lastReport = 0L

                override fun onProgress(progress: Long, total: Long, done: Boolean) {
                    // Report at most every 200 ms, and always once the upload is done
                    if (System.currentTimeMillis() - lastReport < 200 && !done) {
                        return
                    }
                    lastReport = System.currentTimeMillis()
                    // Events are sent only while the task is registered under taskId. With no
                    // taskId the call is stored under a timestamp key and no progress events go
                    // out, and after cancelTask removes the entry they stop.
                    if (tasks.containsKey(taskId)) {
                        val json = mutableMapOf<String, Any>()
                        json["taskId"] = taskId
                        // Integer percentage, for example 512 bytes sent of 2048 gives 25.
                        json["progress"] = progress * 100 / total
                        json["totalBytesSent"] = progress
                        json["totalBytesExpectedToSend"] = total
                        handler.post {
                            host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(json), 0, null)
                        }
                    }
                }
            }))
            .build()

        val client = buildClient(timeout)
        // OkHttp header lookup ignores case, so a "cookie" key from the caller is found too. The
        // interceptor then sets the header again on the outgoing request, replacing any existing
        // value.
        val cookie = headers["Cookie"]
        val clientWithCookieInterceptor = if (!cookie.isNullOrEmpty()) {
            client.newBuilder().addInterceptor(CookieInterceptor(cookie)).build()
        } else {
            client
        }

        val call: Call = clientWithCookieInterceptor.newCall(request)
        // Without a taskId the current time in milliseconds becomes the map key, so the task can
        // still be tracked and removed.
        val key = if (taskId.isNotEmpty()) {
            taskId
        } else {
            System.currentTimeMillis().toString()
        }
        // The call is registered before enqueue so UploadCallback always finds an entry to remove.
        tasks[key] = call

        call.enqueue(UploadCallback(callback, apiName, key, taskId))
    }

    /** The local path of [filePath]; null for a relative path that leads out of the applet's source folder. */
    private fun resolveFilePath(filePath: String): String? {
        return if (filePath.startsWith("finfile://")) {
            AbsAppletDirProvider.convertFinFilePath(context, host.appConfig, filePath)
        } else if (filePath.startsWith("file:")) {
            filePath.substring(5)
        } else {
            val sourceDir = host.appConfig.getMiniAppSourcePath(context)
            // Canonical paths resolve "..", so "../x" lands outside and yields null. The trailing
            // separator keeps a sibling folder such as "src2" from matching "src".
            if (!File(sourceDir, filePath).canonicalPath.startsWith(File(sourceDir).canonicalPath + File.separator)) {
                null
            } else if (FtpkgFileManager.isEnabled(host.appId)) {
                FileUtils.getFile(host, filePath).absolutePath
            } else {
                // The source path and the relative path are joined as-is, with no separator added.
                sourceDir + filePath
            }
        }
    }

    private fun delegateUpload(
        json: JSONObject,
        uploadFilePath: String,
        delegateHandler: IAppletNetWorkRequestHandler,
        finAppInfo: FinAppInfo,
        taskId: String,
        callback: ICallback,
    ) {
        // The caller's json is changed in place, so the delegate sees the resolved local path.
        json.put("filePath", uploadFilePath)
        delegateHandler.getUploadFileResult(
            finAppInfo,
            json,
            object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                override fun dispatchResult(
                    result: DelegateResult,
                    statusCode: Int,
                    data: String?,
                    headers: Map<String, List<String>>?,
                    message: String?,
                ) {
                    // Any result other than SUCCESS fails with the delegate's message, or an empty
                    // one.
                    if (result != DelegateResult.SUCCESS) {
                        fail(callback, message.orEmpty())
                        return
                    }
                    notifyHeadersReceived(statusCode, data, headers ?: emptyMap(), taskId, callback)
                }
            },
            object : IAppletNetWorkRequestHandler.ProgressDispatchCallback {
                // The delegate's progress map is forwarded unchanged and without the 200 ms
                // throttling used for direct uploads.
                override fun dispatchProgress(data: Map<String, Any>) {
                    handler.post {
                        host.sendToServiceJSBridge("onTaskProgressUpdate", gSon.toJson(data), 0, null)
                    }
                }
            }
        )
    }

    private fun findDelegateHandler(apiName: String, config: FinAppConfig): IAppletNetWorkRequestHandler? {
        // A handler is returned only for "uploadFile" and only when it reports UploadFile as
        // delegated; otherwise the upload is sent directly.
        val delegateHandler = NetworkRequestHandlerHolder.loadHandler(config.netWorkRequestHandlerClass)
        if (apiName == "uploadFile"
            && delegateHandler?.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.UploadFile) == true
        ) {
            return delegateHandler
        }
        return null
    }

    private fun buildClient(timeout: Long): OkHttpClient {
        // A custom client is built only for a positive timeout that differs from the default, for
        // example 30000 sets all three timeouts to 30 s. Zero or negative values reuse the lazy
        // client.
        return if (timeout > 0 && timeout != 60000L) {
            okHttpClient
                .newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
        } else {
            okHttpClient
        }
    }

    /**
     * Shared by invoke, OkHttp callback threads, cancelTask and onDestroy, so a concurrent map is
     * used.
     */
    private val tasks = ConcurrentHashMap<String, Call>()

    fun cancelTask(taskId: String) {
        // Cancelling makes OkHttp call onFailure, which reports "abort" unless the error is an
        // UnknownHostException.
        tasks[taskId]?.cancel()
        tasks.remove(taskId)
    }

    override fun onDestroy() {
        // Every tracked call is cancelled and the map emptied, so late progress callbacks find no
        // entry.
        tasks.values.forEach { it.cancel() }
        tasks.clear()
    }

    private fun notifyHeadersReceived(
        statusCode: Int,
        data: String?,
        headers: Map<String, List<String>>,
        taskId: String,
        callback: ICallback,
    ) {
        try {
            // The pair returned by HeaderConverter.encodeHeaders is destructured into cookies and
            // header.
            val (cookies, header) = HeaderConverter.encodeHeaders(headers)
            // The headers-received event is posted before the success result on the same handler,
            // so it is queued first.
            handler.post {
                val headersReceivedJson = JSONObject()
                    .put("statusCode", statusCode)
                    .put("taskId", taskId)
                    .put("header", header)
                    .put("cookies", cookies)
                    .toString()
                host.sendToServiceJSBridge("onTaskHeadersReceived", headersReceivedJson, 0, null)
            }
            val result = JSONObject().put("header", header).put("cookies", cookies)
                .put("statusCode", statusCode)
                .put("data", data ?: "")
            handler.post(SuccessResultRunnable(callback, result))
        } catch (e: JSONException) {
            FLog.e(TAG, "uploadFile assemble result exception!")
            handler.post(FailResultRunnable(callback))
        }
    }

    inner class UploadCallback(
        private val callback: ICallback,
        private val apiName: String,
        private val taskKey: String,
        private val taskId: String,
    ) : Callback {

        inner class FailureRunnable(
            private val callback: ICallback, private val apiName: String,
            private val e: IOException,
            private val call: Call
        ) : Runnable {

            override fun run() {
                // The check order matters: an unknown host wins even for a cancelled call, and a
                // cancelled call reports "abort" rather than "time out".
                if (e is UnknownHostException) {
                    callback.unknownHost("uploadFile:fail upload fail:")
                } else if (call.isCanceled) {
                    fail(callback, "abort")
                } else if (e is SocketTimeoutException) {
                    fail(callback, "time out")
                } else if (e is SSLPeerUnverifiedException) {
                    callback.onFail(apiFail(apiName, e))
                } else {
                    fail(callback, e.message ?: "")
                }
                FLog.e(TAG, "upload onFailure : " + e.localizedMessage)
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            // Read failures in onResponse come through here as well, so the task is removed on
            // every failure path.
            handler.post(FailureRunnable(callback, apiName, e, call))
            tasks.remove(taskKey)
        }

        override fun onResponse(call: Call, response: Response) {
            // Any HTTP status, 4xx and 5xx included, goes down the success path with its
            // statusCode.
            val statusCode = response.code()
            val data = try {
                // The body is read fully on the OkHttp callback thread. An IOException while
                // reading is treated as a failed upload.
                response.body()?.string()
            } catch (e: IOException) {
                onFailure(call, e)
                return
            }
            val headers = HeaderConverter.toHeaderMap(response.headers())
            notifyHeadersReceived(statusCode, data, headers, taskId, callback)
            tasks.remove(taskKey)
        }
    }

    /**
     * Wraps the success call so it can be posted to the handler.
     */
    class SuccessResultRunnable(
        private val callback: ICallback,
        private val result: JSONObject
    ) : Runnable {
        override fun run() {
            callback.onSuccess(result)
        }
    }

    /**
     * Wraps a failure with no message so it can be posted to the handler.
     */
    class FailResultRunnable(
        private val callback: ICallback
    ) : Runnable {
        override fun run() {
            callback.onFail()
        }
    }

    // Sets the Cookie header taken from the request headers on the outgoing request
    class CookieInterceptor(private val cookie: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            // header() replaces any existing Cookie values rather than adding a second one.
            val requestWithCookie = original.newBuilder()
                .header("Cookie", cookie)
                .build()
            return chain.proceed(requestWithCookie)
        }
    }

    companion object {
        private const val TAG = "UploadModule"
    }
}
