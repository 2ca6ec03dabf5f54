package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.f.c.OkHttpClient
import com.syvonix.lib.applet.f.c.Request
import com.syvonix.lib.applet.f.c.j0.HttpLoggingInterceptor
import com.syvonix.lib.applet.main.DefaultColors
import com.syvonix.lib.applet.utils.AppInfoUtils
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal fun Request.Builder.addDefaultHeaders(key: String? = null, fingerprint: String? = null, encryption: String? = null): Request.Builder {
    var builder = this
    // 先添加客户注册的heaers
    DefaultColors.getFinAppConfig()?.customPlatformHeader
        ?.filterNot { it.key.isNullOrEmpty() || it.value.isNullOrEmpty() }
        ?.forEach { builder.a(it.key, it.value) }

    // 再覆盖defaultheaders
    builder = builder.a("mop-sdk-key", key.nullToEmpty())
        .a("mop-sdk-version", "android_2.50.1")
        .a("mop-encryption-type", encryption ?: "MD5")
        .a("Connection", "close")

    // Fingerprint and app version are sent only when non-blank.
    builder = builder.addHeaderIfNotEmpty("mop-sdk-fingerprint", fingerprint)

    if (AppInfoUtils.getAppVersion().hasText()) {
        builder = builder.addHeaderIfNotEmpty("mop-app-version", AppInfoUtils.getAppVersion())
    }

    return builder
}

/**
 * Installs the platform's default X509 trust manager; returns null when none exists or SSL setup
 * throws, so callers must handle null instead of the builder.
 */
internal fun OkHttpClient.Builder.trustAllCertificates(): OkHttpClient.Builder? {
    try {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the system default trust store.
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
        b8.a_2.a(e)
    }
    return null
}

@SuppressWarnings("PMD.AvoidReassigningParameters")
internal fun OkHttpClient.Builder.addLogInterceptor(
    enable: Boolean,
    level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.HEADERS
): OkHttpClient.Builder {
    // When disabled the builder is returned unchanged; the default level logs headers.
    if (enable) {
        b(HttpLoggingInterceptor().setLevel(level))
    }
    return this
}

@SuppressWarnings("PMD.AvoidReassigningParameters")
internal fun Request.Builder.addHeaderIfNotEmpty(name: String, value: String?): Request.Builder {
    return if (!value.isNullOrBlank()) {
        a(name, value)
    } else {
        this
    }
}

@SuppressWarnings("PMD.AvoidReassigningParameters")
internal fun OkHttpClient.Builder.passThrough(): OkHttpClient.Builder = this

/**
 * Created empty on first access.
 */
internal val cookieJarMap: Map<String, Any> by lazy { mutableMapOf<String, Any>() }
