/*
 * Lazily builds and caches two Retrofit clients over one OkHttp setup. They differ only in the
 * /api/v1/mop/ or /api/v2/mop/ path appended to the first store config's API server. Both getters
 * use double-checked locking on a shared lock with volatile fields, and reset clears both so the
 * next call rebuilds from whatever config is current.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.addLogInterceptor
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.passThrough
import java.util.concurrent.TimeUnit

/**
 * 共用的 API 客户端单例，覆盖 v1 和 v2 两种 MOP 地址。
 */
object ApiClientManager {

    @Volatile
    private var apiClient: Retrofit? = null

    @Volatile
    private var mopClient: Retrofit? = null

    private val lock = Any()

    fun getApiClient(): Retrofit {
        return apiClient ?: synchronized(lock) {
            apiClient ?: createClient(useV2 = false).also { apiClient = it }
        }
    }

    fun getMopClient(): Retrofit {
        return mopClient ?: synchronized(lock) {
            mopClient ?: createClient(useV2 = true).also { mopClient = it }
        }
    }

    /**
     * 重置客户端实例。
     */
    fun reset() {
        synchronized(lock) {
            apiClient = null
            mopClient = null
        }
    }

    /**
     * OkHttp runs application interceptors in the order added, so StoreConfigInterceptor sees each
     * request before GzipInterceptor compresses its body. All three timeouts are 30 seconds.
     */
    private fun createClient(useV2: Boolean): Retrofit {
        val timeout: Long = 30L
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .addInterceptor(StoreConfigInterceptor())
            .addInterceptor(GzipInterceptor())

        val client = clientBuilder
            .addLogInterceptor(getConfig()?.isDebugMode == true)
            .passThrough()
            .build()
        val baseUrl = getConfig()?.finStoreConfigs?.getOrNull(0)?.apiServer.orDefault("https://")
        return Retrofit.Builder()
            .client(client)
            .baseUrl("$baseUrl${if (useV2) "/api/v2/mop/" else "/api/v1/mop/"}")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Reads the applet process's own config when running there, otherwise the client-side config.
     */
    private fun getConfig(): FinAppConfig? {
        return if (FinAppEnv.isAppletProcess) {
            FinAppEnv.finAppConfig
        } else {
            FinAppClient.finAppConfig
        }
    }
}
