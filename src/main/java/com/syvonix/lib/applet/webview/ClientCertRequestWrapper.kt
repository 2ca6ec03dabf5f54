/*
 * Presents an X5 client-certificate request as an android.webkit.ClientCertRequest, so a client
 * written for the platform API can answer it; every method forwards straight to the wrapped
 * request.
 */
package com.syvonix.lib.applet.webview

import android.webkit.ClientCertRequest
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate

class ClientCertRequestWrapper(private val request: com.tencent.smtt.export.external.interfaces.ClientCertRequest) :
    ClientCertRequest() {
    override fun getKeyTypes(): Array<String>? {
        return request.keyTypes
    }

    /**
     * The chosen key and chain, or nulls, reach the wrapped request unchanged.
     */
    override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) {
        request.proceed(privateKey, chain)
    }

    override fun getHost(): String {
        return request.host
    }

    override fun getPrincipals(): Array<Principal>? {
        return request.principals
    }

    override fun getPort(): Int {
        return request.port
    }

    override fun cancel() {
        request.cancel()
    }

    override fun ignore() {
        request.ignore()
    }
}
