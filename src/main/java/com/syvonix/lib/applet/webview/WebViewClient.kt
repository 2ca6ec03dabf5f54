package com.syvonix.lib.applet.webview

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import androidx.annotation.Keep

/**
 * A callback set that works with either engine, passing IWebView where the platform passes its own
 * view. Members without open are final in Kotlin, so subclasses cannot change those defaults.
 */
open class WebViewClient {
    /**
     * The codes -1 to -15 match the android.webkit.WebViewClient error values, so platform error
     * codes can be compared directly.
     */
    companion object {
        /** Generic error  */
        const val ERROR_UNKNOWN: Int = -1

        /** Server or proxy hostname lookup failed  */
        const val ERROR_HOST_LOOKUP: Int = -2

        /** Unsupported authentication scheme  */
        const val ERROR_UNSUPPORTED_AUTH_SCHEME: Int = -3

        /** User authentication failed on server  */
        const val ERROR_AUTHENTICATION: Int = -4

        /** User authentication failed on proxy  */
        const val ERROR_PROXY_AUTHENTICATION: Int = -5

        /** Failed to connect to the server  */
        const val ERROR_CONNECT: Int = -6

        /** Failed to read or write to the server  */
        const val ERROR_IO: Int = -7

        /** Connection timed out  */
        const val ERROR_TIMEOUT: Int = -8

        /** Too many redirects  */
        const val ERROR_REDIRECT_LOOP: Int = -9

        /** Unsupported URI scheme  */
        const val ERROR_UNSUPPORTED_SCHEME: Int = -10

        /** Failed to perform SSL handshake  */
        const val ERROR_FAILED_SSL_HANDSHAKE: Int = -11

        /** Malformed URL  */
        const val ERROR_BAD_URL: Int = -12

        /** Generic file error  */
        const val ERROR_FILE: Int = -13

        /** File not found  */
        const val ERROR_FILE_NOT_FOUND: Int = -14

        /** Too many requests  */
        const val ERROR_TOO_MANY_REQUESTS: Int = -15

        /**
         * An extra code that continues the sequence after the platform-style codes above.
         */
        const val INTERCEPT_BY_ISP: Int = -16
    }

    open fun doUpdateVisitedHistory(view: IWebView, url: String?, isReload: Boolean) {}

    open fun onFormResubmission(view: IWebView, dontResend: Message, resend: Message?) {
        // Don't resend by default.
        dontResend.sendToTarget()
    }

    open fun onLoadResource(view: IWebView, url: String?) {}

    fun onPageCommitVisible(view: IWebView, url: String?) {}

    open fun onPageFinished(view: IWebView, url: String?) {}

    open fun onPageStarted(view: IWebView, url: String?, favicon: Bitmap?) {}

    /**
     * The request is cancelled, so no client certificate is ever sent.
     */
    fun onReceivedClientCertRequest(view: IWebView, request: ClientCertRequest) {
        // Cancel the certificate request by default.
        request.cancel()
    }

    open fun onReceivedError(view: IWebView, request: WebResourceRequest, error: WebResourceError) {}

    open fun onReceivedError(view: IWebView, errorCode: Int, description: String?, failingUrl: String?) {}

    open fun onReceivedHttpAuthRequest(view: IWebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        // Default behavior is to cancel the request.
        handler.cancel()
    }

    open fun onReceivedHttpError(view: IWebView, request: WebResourceRequest, sr: WebResourceResponse) {}

    fun onReceivedLoginRequest(view: IWebView, realm: String?, account: String?, args: String?) {}

    open fun onReceivedSslError(view: IWebView, handler: SslErrorHandler, error: SslError?) {
        // Default behavior is to cancel the load request.
        handler.cancel()
    }

    /**
     * Returning false reports the lost renderer as unhandled.
     */
    fun onRenderProcessGone(view: IWebView, detail: RenderProcessGoneDetail?): Boolean {
        return false
    }

    fun onScaleChanged(view: IWebView, oldScale: Float, newScale: Float) {
    }

    /**
     * When cancelMsg is null, nothing is sent, and the load is neither cancelled nor continued.
     */
    fun onTooManyRedirects(view: IWebView, cancelMsg: Message?, continueMsg: Message?) {
        // Cancel the load by default.
        cancelMsg?.sendToTarget()
    }

    fun onUnhandledKeyEvent(view: IWebView, event: KeyEvent?) {
    }

    /**
     * Overloads chain from request plus bundle, to request, to URL string, to null. Overriding
     * only the URL overload therefore covers all three, and a null result lets the engine load the
     * resource itself.
     */
    open fun shouldInterceptRequest(view: IWebView, request: WebResourceRequest): WebResourceResponse? {
        return shouldInterceptRequest(view, request.url.toString())
    }

    open fun shouldInterceptRequest(view: IWebView, request: WebResourceRequest, bundle: Bundle?): WebResourceResponse? {
        return shouldInterceptRequest(view, request)
    }

    open fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? {
        return null
    }

    fun shouldOverrideKeyEvent(view: IWebView, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * Delegates to the URL overload. Returning false lets the engine load the URL itself, while
     * true means the caller has taken over the navigation.
     */
    open fun shouldOverrideUrlLoading(view: IWebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(view, request.url.toString())
    }

    open fun shouldOverrideUrlLoading(view: IWebView, url: String?): Boolean {
        return false
    }

    /**
     * Keep preserves this interface's name so that engine code can implement it.
     */
    @Keep
    interface RenderProcessGoneDetail {
        fun didCrash(): Boolean
    }
}
