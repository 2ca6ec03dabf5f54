/*
 * Fluent builder for one HTTP request on OkHttp: callers set the url, headers, optional client and
 * callbacks, then call one verb method, which builds an OkHttp Request, hands it with both
 * callbacks to FinHttpManager.request and wraps the returned call in a FinHttpCall. setUrl must
 * come before the verb method, or reading the lateinit url throws. That error, like any exception
 * raised while building or dispatching, is printed, passed to the failure callback and turned into
 * a null return.
 */
package com.syvonix.lib.applet.net

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.util.TreeMap

class FinHttpRequest constructor(private val finHttpManager: FinHttpManager) {

    /**
     * Passed to the manager unchanged, including null when setOkHttpClient was never called.
     */
    private var okHttpClient: OkHttpClient? = null
    /**
     * Keyed by header name, so a second addHeader with the same name replaces the first value;
     * names compare case-sensitively, so "Accept" and "accept" both stay, and headers reach the
     * request in sorted name order.
     */
    private val headers = TreeMap<String, String>()
    /**
     * Optional; when null, exceptions raised while building are only printed and the caller sees
     * just the null return.
     */
    private var failureCallback: FinHttpFailureCallback? = null
    private var responseCallback: FinHttpResponseCallback? = null

    /**
     * Read only in buildOkHttpRequest, so it must be set before any verb method runs.
     */
    private lateinit var url: String

    /**
     * Headers are copied into the request only when a verb method builds it, so this may be called
     * before or after setUrl.
     */
    fun addHeader(name: String, value: String): FinHttpRequest = this.also {
        headers[name] = value
    }

    fun onFailure(callback: FinHttpFailureCallback): FinHttpRequest = this.also {
        failureCallback = callback
    }

    fun onResponse(callback: FinHttpResponseCallback): FinHttpRequest = this.also {
        responseCallback = callback
    }

    fun setOkHttpClient(okHttpClient: OkHttpClient): FinHttpRequest = this.also {
        this.okHttpClient = okHttpClient
    }

    fun setUrl(url: String): FinHttpRequest = this.also {
        this.url = url
    }

    /**
     * Builds a GET with no body; this and every other verb method returns null instead of throwing
     * when building or dispatching fails.
     */
    fun get(): FinHttpCall? {
        try {
            val request = buildOkHttpRequest(FinHttpMethod.GET)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    fun head(): FinHttpCall? {
        try {
            val request = buildOkHttpRequest(FinHttpMethod.HEAD)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * post request.
     */
    fun post(mediaType: String, content: String): FinHttpCall? {
        try {
            // For a type without a charset, such as application/json, OkHttp encodes the string as
            // UTF-8 and sends "application/json; charset=utf-8"; a malformed type parses to null
            // and the body goes out with no Content-Type.
            val body = RequestBody.create(MediaType.parse(mediaType), content)
            val request = buildOkHttpRequest(FinHttpMethod.POST, body)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * put request.
     */
    fun put(mediaType: String, content: String): FinHttpCall? {
        try {
            val body = RequestBody.create(MediaType.parse(mediaType), content)
            val request = buildOkHttpRequest(FinHttpMethod.PUT, body)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * delete request.
     */
    fun delete(mediaType: String, content: String): FinHttpCall? {
        try {
            val body = RequestBody.create(MediaType.parse(mediaType), content)
            val request = buildOkHttpRequest(FinHttpMethod.DELETE, body)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * post request.
     */
    fun post(mediaType: String, file: File): FinHttpCall? {
        try {
            // The file is opened only when OkHttp writes the body during the call, so a missing or
            // unreadable file does not reach this catch.
            val body = RequestBody.create(MediaType.parse(mediaType), file)
            val request = buildOkHttpRequest(FinHttpMethod.POST, body)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * put request.
     */
    fun put(mediaType: String, file: File): FinHttpCall? {
        try {
            val body = RequestBody.create(MediaType.parse(mediaType), file)
            val request = buildOkHttpRequest(FinHttpMethod.PUT, body)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * delete request.
     */
    fun delete(mediaType: String, file: File): FinHttpCall? {
        try {
            val body = RequestBody.create(MediaType.parse(mediaType), file)
            val request = buildOkHttpRequest(FinHttpMethod.DELETE, body)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * post request.
     */
    fun post(parts: List<FinHttpMultipartBody>): FinHttpCall? {
        try {
            // Every part is sent as application/octet-stream under its own form field name and
            // file name, whatever the file contains.
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            parts.forEach {
                val requestBody = RequestBody.create(MediaType.get("application/octet-stream"), it.file)
                builder.addFormDataPart(it.name, it.fileName, requestBody)
            }
            // OkHttp's build throws IllegalStateException when parts is empty, so an empty list
            // reaches the failure callback and returns null.
            val multiPartBody = builder.build()
            val request = buildOkHttpRequest(FinHttpMethod.POST, multiPartBody)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * put request.
     */
    fun put(parts: List<FinHttpMultipartBody>): FinHttpCall? {
        try {

            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            parts.forEach {
                val requestBody = RequestBody.create(MediaType.get("application/octet-stream"), it.file)
                builder.addFormDataPart(it.name, it.fileName, requestBody)
            }
            val multiPartBody = builder.build()
            val request = buildOkHttpRequest(FinHttpMethod.PUT, multiPartBody)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * delete request.
     */
    fun delete(parts: List<FinHttpMultipartBody>): FinHttpCall? {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            parts.forEach {
                val requestBody = RequestBody.create(MediaType.get("application/octet-stream"), it.file)
                builder.addFormDataPart(it.name, it.fileName, requestBody)
            }
            val multiPartBody = builder.build()
            val request = buildOkHttpRequest(FinHttpMethod.DELETE, multiPartBody)
            val call = finHttpManager.request(okHttpClient, request, failureCallback, responseCallback)
            return FinHttpCall(call)
        } catch (e: Exception) {
            e.printStackTrace()
            failureCallback?.onFailure(e)
        }
        return null
    }

    /**
     * Request.Builder.url throws IllegalArgumentException when the string is not a valid http or
     * https url, and the calling verb method catches it like any other build error.
     */
    private fun buildOkHttpRequest(method: FinHttpMethod, body: RequestBody? = null): Request {
        val builder = Request.Builder().url(url)
        for (header in headers) {
            builder.addHeader(header.key, header.value)
        }
        // GET and HEAD rely on the default null body; every other verb method passes a non-null
        // body.
        when (method) {
            FinHttpMethod.GET -> builder.get()
            FinHttpMethod.HEAD -> builder.head()
            FinHttpMethod.POST -> builder.post(body)
            FinHttpMethod.PUT -> builder.put(body)
            FinHttpMethod.DELETE -> builder.delete(body)
        }
        return builder.build()
    }

}
