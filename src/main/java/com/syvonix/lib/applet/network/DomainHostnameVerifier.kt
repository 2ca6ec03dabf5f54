/*
 * Checks HTTPS hostnames against per-domain certificates held by the host's domain-certificate
 * checker, falling back to the platform default verifier. A host with no stored certificate passes
 * through default verification, unless it is listed in the app config's domains, in which case it
 * fails. With a stored certificate, an expired one calls onExpired and a hostname mismatch calls
 * onFailure. Otherwise the server chain must contain a certificate matching the stored one. The
 * Host is held weakly, so once it is collected every lookup yields null.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.host.Host
import java.lang.ref.WeakReference
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

class DomainHostnameVerifier(
    host: Host,
    private val callback: VerifyCallback? = null
) : HostnameVerifier {

    private val hostRef = WeakReference(host)

    interface VerifyCallback {
        fun onExpired()
        fun onFailure()
    }

    private fun isConfiguredDomain(hostname: String?): Boolean {
        if (hostname.isNullOrBlank()) {
            return false
        }
        val domains = hostRef.get()?.appConfig?.domains ?: return false
        // Exact, case-sensitive string comparison, with no wildcard or subdomain matching.
        return domains.any { it == hostname }
    }

    private fun verifyByDefault(hostname: String?, session: SSLSession?): Boolean {
        if (hostname.isNullOrBlank() || session == null) {
            return false
        }
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }

    /**
     * A session without a readable peer chain, for example one whose peer is unverified, skips the
     * stored-certificate check entirely.
     */
    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        val parsedChain = try {
            session?.peerCertificateChain
        } catch (error: SSLPeerUnverifiedException) {
            error.printStackTrace()
            null
        }

        if (parsedChain.isNullOrEmpty()) {
            // 无法获取服务器证书时，跳过自定义校验，交由系统默认校验
            return verifyByDefault(hostname, session)
        }

        val checker = hostRef.get()?.finContext?.domainCrtChecker
        val crt = checker?.getCrt(hostname)
        val isAppDomain = isConfiguredDomain(hostname)
        if (checker == null || crt == null) {
            if (isAppDomain) {
                callback?.onFailure()
                return false
            }
            return verifyByDefault(hostname, session)
        }

        val crtCertificate = loadCertificate(crt)
        if (crtCertificate == null) {
            callback?.onFailure()
            return false
        }

        // A non-null result ends verification. An expired certificate returns false for configured
        // domains, but true for others, which are still subject to default verification. A
        // hostname mismatch returns false.
        checkCertificate(hostname, crt, crtCertificate, isAppDomain)?.let {
            return it && verifyByDefault(hostname, session)
        }

        // Reached only for an unexpired certificate whose names cover the hostname, and one
        // matching certificate anywhere in the chain is enough.
        val hasMatch = parsedChain.any { remoteCertificate ->
            SslSocketUtil.matches(crtCertificate, remoteCertificate)
        }
        if (hasMatch) {
            return true
        }

        callback?.onFailure()
        return false
    }

    private fun loadCertificate(crt: DomainCrt): java.security.cert.X509Certificate? {
        val stream = hostRef.get()?.finContext?.domainCrtChecker?.openCrtStream(crt)
        return SslSocketUtil.loadCertificate(stream)
    }

    private fun checkCertificate(
        hostname: String?,
        crt: DomainCrt,
        crtCertificate: java.security.cert.X509Certificate,
        isAppDomain: Boolean
    ): Boolean? {
        if (crt.expired) {
            if (isAppDomain) {
                callback?.onExpired()
                return false
            }
            callback?.onExpired()
            return true
        }

        if (!okhttp3.internal.tls.OkHostnameVerifier.INSTANCE.verify(hostname, crtCertificate)) {
            callback?.onFailure()
            return false
        }
        return null
    }
}
