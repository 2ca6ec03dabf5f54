package com.syvonix.lib.applet.webview

import android.webkit.RenderProcessGoneDetail

/** The system WebView's load error as the engine-neutral [WebResourceError]. */
internal class WebResourceErrorWrapper(private val error: android.webkit.WebResourceError) : WebResourceError() {
    override fun getErrorCode(): Int = error.errorCode
    override fun getDescription(): CharSequence = error.description
}

/** The system WebView's SSL error handler as the engine-neutral [SslErrorHandler]. */
internal class SslErrorHandlerWrapper(private val handler: android.webkit.SslErrorHandler) : SslErrorHandler {
    override fun cancel() = handler.cancel()
    override fun proceed() = handler.proceed()
}

/** The system WebView's renderer loss; a missing detail counts as no crash. */
internal class RenderProcessGoneDetailWrapper(private val detail: RenderProcessGoneDetail?) : WebViewClient.RenderProcessGoneDetail {
    override fun didCrash(): Boolean = detail?.didCrash() == true
}
