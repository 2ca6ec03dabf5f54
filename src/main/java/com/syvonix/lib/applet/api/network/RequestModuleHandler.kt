/*
 * Runs an applet's network request and reports the outcome through an ICallback. A request is
 * first offered to a delegate handler named in the app config; otherwise its URL must pass the
 * host's domain checker, after which headers, body and method are built from the JSON params and
 * sent with an OkHttp client derived from one lazily built base client. Per-call options can add a
 * custom timeout, a socket factory, a cookie interceptor, a chunk listener or profiling. Each
 * tracked call is stored in requestCalls so cancelRequest and cancelAll can abort it, and both
 * paths end in sendResponse, which posts a headers event to the JS bridge and then the success
 * callback onto the main thread.
 */
package com.syvonix.lib.applet.api.network

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.debugger.setup.NetworkLogInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.trustAllCertificates
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import com.syvonix.lib.applet.utils.ChunkListener
import com.syvonix.lib.applet.utils.ChunkUtil
import com.syvonix.lib.applet.utils.HeaderUtils
import com.syvonix.lib.applet.utils.OkHttpConfigurer
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.RefererUtils
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLPeerUnverifiedException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance serves many concurrent requests, so its shared state is a ConcurrentHashMap of
 * calls plus lazily built clients and handler.
 */
class RequestModuleHandler(private val host: Host) {

    /**
     * Main-looper handler built on first use; every result, failure and header event is posted
     * through it, so callbacks run on the main thread even when OkHttp completes the call on a
     * worker thread.
     */
    private val handler by lazy(MainHandlerFactory.INSTANCE)

    /**
     * Supplies the initializer for the lazy handler as a reusable function object; each invoke
     * creates a new Handler, but the synchronized lazy calls it at most once.
     */
    private class MainHandlerFactory : () -> Handler {
        companion object {
            val INSTANCE = MainHandlerFactory()
        }

        override fun invoke(): Handler {
            return Handler(Looper.getMainLooper())
        }
    }

    /**
     * Calls keyed by taskId, or by a millisecond timestamp when no taskId is given;
     * RequestCallback removes an entry once its call completes or fails, and the delegated path
     * never adds one.
     */
    private val requestCalls = ConcurrentHashMap<String, Call>()

    /**
     * Connection pool used only by profiled requests: at most one idle connection kept for five
     * minutes, separate from the base client's pool.
     */
    private val profileConnectionPool by lazy { ConnectionPool(1, 5, TimeUnit.MINUTES) }

    /**
     * Base client for non-delegated requests, derived from the host's shared OkHttp client with
     * 60-second connect, read and write timeouts and a network logging interceptor, then passed to
     * OkHttpConfigurer for the Request API; createClient derives per-call clients from it.
     */
    private val okHttpClient by lazy {
        val config = host.finAppConfig
        val apiClient =
            host.finContext.okHttpUtil.client
                .newBuilder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(NetworkLogInterceptor())
                .let { OkHttpConfigurer.configure(it, config, NetWorkAPI.Request) }
                .apply {
                    if (config.isIgnoreWebviewCertAuth) {
                        trustAllCertificates()
                    }
                }
                .build()
        apiClient
    }

    /**
     * Params carry url, method, header, data, responseType, taskId, timeout, enableChunked,
     * enableProfile and an optional __nativeBuffers__ array. Any exception thrown while preparing
     * the call, such as bad base64 or an invalid URL, is caught at the end and reported as a plain
     * onFail.
     */
    fun request(
        name: String,
        params: JSONObject,
        callback: ICallback,
        socketFactory: SocketFactory? = null
    ) {
        try {
            val config = host.finAppConfig
            val finAppInfo = host.finAppInfo
            // Decoded before the delegate check so that both the delegated and the built-in path
            // can use the binary body.
            val bytes = decodeNativeBuffer(params.optJSONArray("__nativeBuffers__"))
            findDelegateHandler(name, config)?.let {
                if (bytes != null) {
                    // The delegate receives the binary body as a UTF-8 string under
                    // arrayBufferData rather than as raw bytes.
                    params.put("arrayBufferData", String(bytes, Charsets.UTF_8))
                }
                requestDelegated(it, finAppInfo, params, callback)
                return
            }

            val url = params.optString("url")
            val domainCheckHandler = host.finContext.domainChecker
            // A missing domain checker is treated as a failure, not as permission to send.
            val domainResult = domainCheckHandler?.checkRequestDomain(url) ?: run {
                callback.onFail()
                return
            }
            if (domainResult != DomainCheckResult.LEGAL) {
                illegalDomain(callback, name, domainResult)
                return
            }

            val header = params.optJSONObject("header")
            val data = params.optString("data")
            val responseType = params.optString("responseType")
            // Header precedence: the built-in User-Agent is overwritten by config headers, which
            // are overwritten by headers from params, so a params header User-Agent: X replaces
            // the default. Referer is added last and only when HeaderUtils finds none already
            // present.
            val headers = mutableMapOf<String, String>(
                "User-Agent" to userAgent
            )
            headers.putAll(config.header ?: mutableMapOf())
            val fromParam = OkHttpUtil.jsonToMap(header)
            headers.putAll(fromParam)
            val referer = RefererUtils.getReferer(finAppInfo)
            if (!HeaderUtils.containsHeader(headers, "Referer") && referer.isNotEmpty()) {
                headers["Referer"] = referer
            }
            val httpHeaders = Headers.of(headers)
            val builder = Request.Builder().headers(httpHeaders)
            var method = params.optString("method")
            val taskId = params.optString("taskId")
            val timeout = params.optLong("timeout")
            val enableChunked = params.optBoolean("enableChunked")
            // Profiling is on unless params set enableProfile to false, and a profiled request
            // also switches to the profiled connection pool.
            val enableProfile = params.optBoolean("enableProfile", true)
            val profileCollector = if (enableProfile) ProfileCollector() else null
            // An empty or missing method falls back to GET; only the exact string GET takes the
            // bodiless branch, while HEAD is matched ignoring case below.
            if (TextUtils.isEmpty(method)) {
                method = "GET"
            }
            if ("GET" == method) {
                builder.url(url).get()
            } else {
                var mediaType: MediaType? = null
                var charset: Charset? = null
                // Only a lowercase content-type key is read; a header object without it defaults
                // to application/json, and with no header object at all contentType is null, so
                // the text body has no media type and is encoded as UTF-8.
                val contentType = header?.optString("content-type", "application/json")
                if (!contentType.isNullOrEmpty()) {
                    mediaType = MediaType.parse(contentType)
                    charset = mediaType?.charset()
                }
                var requestBody: RequestBody
                if (bytes == null) {
                    requestBody = RequestBody.create(mediaType, data.toByteArray(charset ?: Charsets.UTF_8))
                } else {
                    // A decoded native buffer takes priority over data and is sent without a media
                    // type.
                    requestBody = RequestBody.create(null, bytes)
                }
                builder.url(url).let {
                    if (method.equals("head", ignoreCase = true)) {
                        it.head()
                    } else {
                        it.method(method, requestBody)
                    }
                }
            }

            val requestBuild = builder.build()
            var client = createClient(timeout)
            // okBuilder stays null unless some per-call option needs a client variant, so plain
            // requests reuse the client from createClient without rebuilding it.
            var okBuilder: OkHttpClient.Builder? = null
            socketFactory?.let {
                okBuilder = client.newBuilder().apply {
                    socketFactory(it)
                }
            }

            val cookies: String? = httpHeaders.get("Cookie")
            if (!cookies.isNullOrEmpty()) {
                if (okBuilder == null) {
                    okBuilder = client.newBuilder()
                }
                // The cookie interceptor is installed only when the final merged headers hold a
                // non-empty Cookie value.
                okBuilder!!.addInterceptor(CookieInterceptor(httpHeaders))
            }

            if (enableChunked) {
                if (okBuilder == null) {
                    okBuilder = client.newBuilder()
                }
                // Each chunk the listener reports is forwarded to the JS bridge under this
                // request's taskId as it arrives.
                ChunkUtil.setChunkListener(okBuilder!!, listener = object : ChunkListener {
                    override fun onChunkReceived(bytes: ByteArray, bytesRead: Long, isLastChunk: Boolean) {
                        sendChunk(taskId, bytes, isLastChunk)
                    }
                })
            }

            if (enableProfile) {
                if (okBuilder == null) {
                    okBuilder = client.newBuilder()
                }
                okBuilder!!.eventListener(profileCollector!!)
                okBuilder!!.connectionPool(profileConnectionPool)
            }

            // Built once after every option has been applied to the same builder, so the socket
            // factory, cookie interceptor, chunk listener and profiling all end up in one client.
            okBuilder?.build()?.let { client = it }
            val call = client.newCall(requestBuild)
            // For example taskId t1 is stored as t1, while an empty taskId stores the call under a
            // millisecond count, which cancelRequest must then be given to abort it.
            val requestKey = if (taskId.isNotEmpty()) taskId else System.currentTimeMillis().toString()
            requestCalls[requestKey] = call
            val requestCallback = RequestCallback(
                callback, name, requestKey, enableProfile, profileCollector, responseType, taskId, enableChunked
            )
            // A custom socket factory means the call runs synchronously on the current thread
            if (socketFactory != null) {
                try {
                    // The response goes through the same RequestCallback as an enqueued call, so
                    // delivery still happens via the main handler and the key is still removed.
                    val response = call.execute()
                    requestCallback.onResponse(call, response)
                } catch (e: IOException) {
                    requestCallback.onFailure(call, e)
                }
            } else {
                call.enqueue(requestCallback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Reads only the first array element, and only when its key is data and its base64 text is
     * non-blank; a first element with another key, blank base64, or a null or empty array all
     * yield null.
     */
    private fun decodeNativeBuffer(nativeBuffers: JSONArray?): ByteArray? {
        if (nativeBuffers != null && nativeBuffers.length() > 0) {
            val nativeBuffer = nativeBuffers.optJSONObject(0)
            if (nativeBuffer != null) {
                val key = nativeBuffer.optString("key")
                val base64 = nativeBuffer.optString("base64")
                if ("data" == key) {
                    if (!base64.isBlank()) {
                        return Base64.decode(base64, Base64.NO_WRAP)
                    }
                }
            }
        }

        return null
    }

    /**
     * Returns a delegate only for the API name request and only when the handler class named in
     * config loads and reports the Request API as delegated; every other name gets null and takes
     * the built-in OkHttp path.
     */
    fun findDelegateHandler(name: String, config: FinAppConfig): IAppletNetWorkRequestHandler? {
        val handler =
            NetworkRequestHandlerHolder.loadHandler(config.netWorkRequestHandlerClass)
        return if ("request" == name
            && handler != null
            && handler.isAPIDelegated(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.Request)
        ) {
            handler
        } else {
            null
        }
    }

    /**
     * Hands the full params to the delegate and adapts its two callbacks: a non-SUCCESS result
     * fails with the delegate's reason, a success goes through sendResponse without profile data,
     * and chunks go to sendChunk.
     */
    private fun requestDelegated(
        handler: IAppletNetWorkRequestHandler,
        finAppInfo: FinAppInfo,
        param: JSONObject,
        callback: ICallback
    ) {
        val responseType = param.optString("responseType")
        val taskId = param.optString("taskId")
        val enableChunked = param.optBoolean("enableChunked")
        handler.getRequestResult(
            finAppInfo,
            param,
            object : IAppletNetWorkRequestHandler.ResultDispatchCallback {
                override fun dispatchResult(
                    delegateResult: DelegateResult,
                    statusCode: Int,
                    result: String?,
                    header: Map<String, List<String>>?,
                    reason: String?
                ) {
                    if (delegateResult != DelegateResult.SUCCESS) {
                        fail(callback, reason ?: "")
                        return
                    }
                    // A null result stays null, which sendResponse turns into empty data.
                    val resultBytes = result?.toByteArray(Charsets.UTF_8)
                    sendResponse(
                        statusCode, resultBytes, header ?: mutableMapOf(), responseType,
                        null, taskId, enableChunked, callback
                    )
                }
            },
            object : IAppletNetWorkRequestHandler.ChunkedDispatchCallback {
                override fun dispatchChunked(result: ByteArray?, isLastChunk: Boolean) {
                    sendChunk(taskId, result, isLastChunk)
                }
            })
    }

    /**
     * Sends one onTaskChunkReceived event whose data is the bytes rendered by contentToString, so
     * bytes 1 and 2 become [1, 2]; the last chunk carries only isLastChunk true and no data, even
     * when bytes are passed.
     */
    private fun sendChunk(taskId: String, bytes: ByteArray?, isLastChunk: Boolean) {
        val chunkInfo = JSONObject().put("taskId", taskId)
        if (bytes != null && !isLastChunk) {
            chunkInfo.put("data", bytes.contentToString())
        }
        if (isLastChunk) {
            chunkInfo.put("isLastChunk", true)
        }
        host.sendToServiceJSBridge("onTaskChunkReceived", chunkInfo.toString(), 0, null)
    }

    /**
     * Builds the success object with statusCode, data, optional profile, header and cookies. Data
     * is empty for chunked requests because the body went out as chunks; otherwise arraybuffer
     * gives the contentToString form and every other responseType decodes UTF-8 text.
     */
    private fun sendResponse(
        statusCode: Int, bytes: ByteArray?, header: Map<String, List<String>>,
        responseType: String?, profile: Map<String, Any>?, taskId: String, chunked: Boolean,
        callback: ICallback
    ) {
        try {
            val obj = JSONObject()
            obj.put("statusCode", statusCode)
            val data = if (bytes != null) {
                // Responses above 6 MB must be received in chunks
                val sizeMb = bytes.size / 1048576.0
                // The limit is 6 × 1048576 = 6291456 bytes; for example a 7000000-byte body is
                // about 6.68 MB and fails unless the request is chunked.
                if (sizeMb > 6 && !chunked) {
                    FLog.d(TAG, "request data size : $sizeMb mb")
                    fail(
                        callback,
                        "The data is too large, please enable chunked download. set enableChunked = true and receive data on 'onChunkReceived' callback"
                    )
                    return
                }
                if (chunked) {
                    ""
                } else {
                    when (responseType) {
                        "text" -> {
                            String(bytes, Charsets.UTF_8)
                        }
                        "arraybuffer" -> {
                            bytes.contentToString()
                        }
                        else -> {
                            String(bytes, Charsets.UTF_8)
                        }
                    }
                }
            } else {
                ""
            }
            FLog.d(TAG, "request data length : ${data.length}")
            obj.put("data", data)
            if (profile != null) {
                obj.put("profile", JSONObject(profile))
            }
            val encodedHeader = HeaderConverter.encodeHeaders(header)
            val headerJson = encodedHeader.header
            val cookiesStr = encodedHeader.cookies
            val runnable = object : Runnable {

                override fun run() {
                    val sendTaskHeadersReceived = JSONObject()
                        .put("statusCode", statusCode)
                        .put("taskId", taskId)
                        .put("header", headerJson)
                        .put("cookies", cookiesStr)
                        .toString()
                    host.sendToServiceJSBridge("onTaskHeadersReceived", sendTaskHeadersReceived, 0, null)
                }
            }
            // Both runnables go to the same main-thread handler in this order, so
            // onTaskHeadersReceived reaches the bridge before onSuccess is delivered.
            handler.post(runnable)
            obj.put("cookies", cookiesStr)
            obj.put("header", headerJson)
            handler.post(ResponseSuccessRunnable(callback, obj))
        } catch (e: JSONException) {
            // A JSON failure anywhere above is reported as onFail, also on the main thread.
            handler.post(ResponseFailureRunnable(e, callback))
        }
    }

    /**
     * Reuses the base client when timeout is zero, negative or exactly 60000 ms, which already
     * matches its defaults; a timeout of 15000 instead builds a derived client with 15-second
     * connect, read and write timeouts.
     */
    private fun createClient(timeout: Long): OkHttpClient {
        val client = if (timeout > 0 && timeout != 60000L) {
            okHttpClient.newBuilder().apply {
                connectTimeout(timeout, TimeUnit.MILLISECONDS)
                readTimeout(timeout, TimeUnit.MILLISECONDS)
                writeTimeout(timeout, TimeUnit.MILLISECONDS)
            }.build()
        } else {
            okHttpClient
        }
        return client
    }

    /**
     * A cancelled call normally reaches CallFailureRunnable as a failure and reports abort.
     */
    fun cancelRequest(requestId: String) {
        requestCalls[requestId]?.cancel()
        requestCalls.remove(requestId)
    }

    /**
     * Cancels and forgets every tracked call; delegated requests were never tracked, so they are
     * not affected.
     */
    fun cancelAll() {
        requestCalls.values.forEach {
            it.cancel()
        }
        requestCalls.clear()
    }

    /**
     * OkHttp callback for one call, carrying the per-request options needed to shape its result;
     * both outcomes remove the call's key from requestCalls.
     */
    private inner class RequestCallback(
        private val callback: ICallback,
        private val name: String,
        private val requestKey: String,
        private val enableProfile: Boolean,
        private val profileCollector: ProfileCollector?,
        private val responseType: String,
        private val taskId: String,
        private val enableChunked: Boolean
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            handler.post(CallFailureRunnable(e, call))
            requestCalls.remove(requestKey)
        }

        override fun onResponse(call: Call, response: Response) {
            FLog.d(TAG, "onResponse start")
            try {
                val statusCode = response.code()
                // The whole body is read into memory here; sendResponse applies the 6 MB limit
                // only afterwards.
                val bytes = response.body()?.bytes()
                val header = HeaderConverter.toHeaderMap(response.headers())
                var profile: Map<String, Any>? = null
                if (enableProfile) {
                    profile = profileCollector?.collect(host.activity)
                }
                sendResponse(statusCode, bytes, header, responseType, profile, taskId, enableChunked, callback)
            } catch (e: Exception) {
                FLog.e(TAG, "onResponse : ${e.localizedMessage}")
                // Errors while reading the body or building the result become a fail carrying the
                // exception message.
                handler.post(CallExceptionRunnable(e))
            }
            requestCalls.remove(requestKey)
        }

        private inner class CallExceptionRunnable(private val e: Exception) : Runnable {
            override fun run() {
                fail(callback, e.localizedMessage ?: "")
            }
        }

        private inner class CallFailureRunnable(private val e: IOException, private val call: Call) : Runnable {
            override fun run() {
                // Order matters: an unknown host is reported as such even if the call was
                // cancelled, and a cancelled call reports abort before the timeout check, so
                // cancelling a slow request does not report time out.
                when {
                    e is UnknownHostException -> {
                        callback.unknownHost("request:fail")
                    }
                    call.isCanceled -> {
                        fail(callback, "abort")
                    }
                    e is SocketTimeoutException -> {
                        fail(callback, "time out")
                    }
                    e is SSLPeerUnverifiedException -> {
                        callback.onFail(apiFail(name, e))
                    }
                    else -> {
                        fail(callback, e.localizedMessage ?: "")
                    }
                }
                FLog.e(TAG, "request onFailure : ${e.localizedMessage}")
            }
        }
    }

    /**
     * Sets the Cookie value from the request's merged headers on the request passed down the
     * chain, replacing any Cookie already set; it is installed only when that value is non-empty,
     * so the non-null assertion holds.
     */
    private class CookieInterceptor(private val cookies: Headers) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            builder.header("Cookie", cookies.get("Cookie")!!)
            val request = builder.build()
            return chain.proceed(request)
        }
    }

    private class ResponseSuccessRunnable(private val callback: ICallback, private val obj: JSONObject) : Runnable {
        override fun run() {
            callback.onSuccess(obj)
            FLog.d(TAG, "request onResponse : $obj")
        }
    }

    private class ResponseFailureRunnable(private val e: JSONException, private val callback: ICallback) : Runnable {
        override fun run() {
            FLog.e(TAG, "request onResponse : $e")
            callback.onFail()
        }
    }

    companion object {
        private const val TAG = "RequestModuleHandler"

        /**
         * Recomputed on each access from the device's Android release, brand and model.
         */
        val userAgent: String
            get() = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.BRAND + " " + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
    }
}
