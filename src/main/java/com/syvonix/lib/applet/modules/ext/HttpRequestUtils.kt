/*
 * Extensions that build OkHttp requests and clients: default headers, a TLS socket factory from
 * the platform trust store, optional logging and a no-op builder step. Each returns a builder so
 * calls can be chained; trustAllCertificates returns null instead when its TLS setup fails.
 */
@file:JvmName("HttpRequestUtils")

package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.client.FinAppClient
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.utils.AppInfoUtils
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal fun Request.Builder.addDefaultHeaders(key: String? = null, fingerprint: String? = null, encryption: String? = null): Request.Builder {
    // header() replaces any earlier value of the same name, so a custom header named, say,
    // Connection is overwritten by the defaults below; custom entries with a null or empty key or
    // value are dropped.
    var builder = this
    // 先添加客户注册的heaers
    FinAppClient.finAppConfig?.customPlatformHeader
        ?.filterNot { it.key.isNullOrEmpty() || it.value.isNullOrEmpty() }
        ?.forEach { builder.header(it.key!!, it.value!!) }

    // 再覆盖defaultheaders
    builder = builder.header("mop-sdk-key", key.nullToEmpty())
        .header("mop-sdk-version", "android_2.50.1")
        .header("mop-encryption-type", encryption ?: "MD5")
        .header("Connection", "close")

    // Fingerprint and app version go out only when non-blank, so a missing value sends no header
    // rather than an empty one.
    builder = builder.addHeaderIfNotEmpty("mop-sdk-fingerprint", fingerprint)

    if (AppInfoUtils.getAppVersion().hasText()) {
        builder = builder.addHeaderIfNotEmpty("mop-app-version", AppInfoUtils.getAppVersion())
    }

    return builder
}

/**
 * TrustManagerFactory initialised with a null KeyStore uses the system trust store; its X509
 * manager backs a TLS context whose socket factory is installed. Returns null, with the builder
 * unchanged, if no X509TrustManager exists or a GeneralSecurityException occurs.
 */
internal fun OkHttpClient.Builder.trustAllCertificates(): OkHttpClient.Builder? {
    try {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        val trustManager = tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            ?: return null
        val sc = SSLContext.getInstance("TLS")
        // 使用系统默认的证书校验
        sc.init(null, arrayOf(trustManager), null)
        val ssf = sc.socketFactory
        // 处理https请求
        sslSocketFactory(ssf, trustManager)
        return this
    } catch (e: GeneralSecurityException) {
        e.printStackTrace()
    }
    return null
}

@SuppressWarnings("PMD.AvoidReassigningParameters")
internal fun OkHttpClient.Builder.addLogInterceptor(
    enable: Boolean,
    level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.HEADERS
): OkHttpClient.Builder {
    // With enable false the builder is returned untouched; level HEADERS logs request and response
    // lines and headers but no bodies.
    if (enable) {
        addInterceptor(HttpLoggingInterceptor().setLevel(level))
    }
    return this
}

@SuppressWarnings("PMD.AvoidReassigningParameters")
internal fun Request.Builder.addHeaderIfNotEmpty(name: String, value: String?): Request.Builder {
    return if (!value.isNullOrBlank()) {
        header(name, value)
    } else {
        this
    }
}

@SuppressWarnings("PMD.AvoidReassigningParameters")
internal fun OkHttpClient.Builder.passThrough(): OkHttpClient.Builder = this

internal val cookieJarMap: Map<String, Any> by lazy { mutableMapOf<String, Any>() }
