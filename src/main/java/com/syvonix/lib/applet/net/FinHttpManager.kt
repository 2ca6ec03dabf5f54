/*
 * Provides one shared manager that sends asynchronous OkHttp calls and passes results to Fin
 * callback interfaces. A default client is built once on first use and is used whenever a caller
 * supplies no client of its own. createRequest hands out FinHttpRequest objects bound to this
 * manager, and removeRequest cancels a call and drops it from the tracked list.
 */
package com.syvonix.lib.applet.net

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.passThrough
import com.syvonix.lib.applet.network.DomainHostnameVerifier
import java.io.IOException
import java.util.Vector
import java.util.concurrent.TimeUnit

class FinHttpManager private constructor() {
    private val requests = Vector<Call>()

    companion object {
        private const val TIME_OUT = 100L

        @JvmStatic
        val instance: FinHttpManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FinHttpManager()
        }

        @JvmStatic
        private val CLIENT_DEFAULT: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val builder = OkHttpClient.Builder()
            builder.connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            // A null anywhere in the config chain, or an exception while reading it, leaves
            // logging off.
            val isDebugMode = try {
                FinAppEnv.finContext?.finAppConfig?.isDebugMode ?: false
            } catch (e: Exception) {
                false
            }

            if (isDebugMode) {
                builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            }

            builder.passThrough()

            // 获取当前应用页面的host映射关系
            (FinAppEnv.appletActivity as? FinAppHomeActivity)?.getHostRef()?.let {
                builder.hostnameVerifier(DomainHostnameVerifier(it))
            }

            builder.build()
        }
    }

    fun createRequest(): FinHttpRequest {
        return FinHttpRequest(this)
    }

    fun getOkhttpClient(): OkHttpClient {
        return CLIENT_DEFAULT
    }

    fun removeRequest(call: Call) {
        call.cancel()
        this.requests.remove(call)
    }

    fun request(
        client: OkHttpClient? = null,
        request: Request,
        failureCallback: FinHttpFailureCallback?,
        responseCallback: FinHttpResponseCallback?
    ): Call {
        // Passing null for client falls back to the shared default client.
        val call = (client ?: CLIENT_DEFAULT).newCall(request)
        call.enqueue(object : Callback {
            // OkHttp calls this on its own worker thread, including when the call is cancelled.
            override fun onFailure(call: Call, e: IOException) {
                failureCallback?.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The callback takes ownership of the wrapped response. Without a callback, the
                // response is closed here so its connection is released.
                if (responseCallback != null) {
                    responseCallback.onResponse(FinHttpResponse(response))
                } else {
                    response.close()
                }
            }

        })

        // Callers keep the returned Call so they can later cancel it through removeRequest.
        return call
    }
}
