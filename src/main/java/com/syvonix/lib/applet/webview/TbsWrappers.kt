/*
 * Adapters between the X5 WebView SDK and either the system android.webkit types or the
 * engine-neutral ones. Each wrapper holds one object and forwards calls to it, so a callback
 * written for one API can serve the other. The direction varies: some wrap system callbacks for
 * X5, others wrap X5 ones as system types. Where the wrapped object is nullable, a null one turns
 * calls into no-ops or default answers.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import android.graphics.Picture
import android.net.Uri
import android.view.MotionEvent
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebStorage
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient

/**
 * The X5 view whose touch and scroll events a [com.tencent.smtt.sdk.WebViewCallbackClient] takes
 * first; the `super_` members give each event the view's own handling.
 */
class ScrollAwareWebView(context: Context) : com.tencent.smtt.sdk.WebView(context) {
    /**
     * Each super_ method runs the base X5 WebView's handling of the event with the same arguments
     * and returns its result. A callback client that intercepts the event can use it to fall back
     * to the default behaviour.
     */
    fun super_dispatchTouchEvent(ev: MotionEvent?): Boolean = super.dispatchTouchEvent(ev)
    fun super_onInterceptTouchEvent(ev: MotionEvent?): Boolean = super.onInterceptTouchEvent(ev)
    fun super_onTouchEvent(ev: MotionEvent?): Boolean = super.onTouchEvent(ev)
    fun super_onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) =
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    fun super_computeScroll() = super.computeScroll()
    fun super_onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) = super.onScrollChanged(l, t, oldl, oldt)
    fun super_overScrollBy(
        deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int,
        maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean
    ): Boolean = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)
}

/** Hands the X5 core's own scroll and touch events to the view's callback client. */
internal class WebViewClientExtensionWrapper(val callbackClient: com.tencent.smtt.sdk.WebViewCallbackClient) : IX5WebViewClientExtension

/** A script's result from X5, passed to the caller's callback (if any). */
internal class ScrollListenerCallback(private val callback: ValueCallback<String>?) : com.tencent.smtt.sdk.ValueCallback<String> {
    /**
     * With no callback the result is dropped. Otherwise the value, possibly null, is passed on as
     * it is.
     */
    override fun onReceiveValue(value: String?) {
        callback?.onReceiveValue(value)
    }
}

/**
 * Forwards X5's value unchanged to a system callback, which here is never null.
 */
internal class SaveWebArchiveCallback(private val callback: ValueCallback<String>) : com.tencent.smtt.sdk.ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        callback.onReceiveValue(value)
    }
}

/**
 * A null listener ignores downloads; otherwise all five arguments reach it unchanged.
 */
internal class DownloadListenerWrapper(private val listener: DownloadListener?) : com.tencent.smtt.sdk.DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        listener?.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength)
    }
}

/** X5 reports its pictures without a system WebView, so the listener gets none as the view. */
internal class PictureListenerWrapper(private val listener: android.webkit.WebView.PictureListener?) : com.tencent.smtt.sdk.WebView.PictureListener {
    @Suppress("DEPRECATION")
    override fun onNewPicture(view: com.tencent.smtt.sdk.WebView?, picture: Picture?) {
        listener?.onNewPicture(null, picture)
    }
}

/**
 * Wraps X5's updater as the system type, so a system-style chrome client can answer X5's quota
 * request; the new quota goes straight to X5.
 */
internal class QuotaUpdaterWrapper(private val updater: com.tencent.smtt.sdk.WebStorage.QuotaUpdater) : WebStorage.QuotaUpdater {
    override fun updateQuota(newQuota: Long) = updater.updateQuota(newQuota)
}

/**
 * An answer given through the system callback reaches X5's with origin, allow and retain
 * unchanged.
 */
internal class GeolocationCallbackWrapper(private val callback: GeolocationPermissionsCallback) : GeolocationPermissions.Callback {
    override fun invoke(origin: String?, allow: Boolean, retain: Boolean) = callback.invoke(origin, allow, retain)
}

/**
 * Hiding the custom view through the system callback notifies X5's callback.
 */
internal class CustomViewCallbackWrapper(private val callback: IX5WebChromeClient.CustomViewCallback) :
    android.webkit.WebChromeClient.CustomViewCallback {
    override fun onCustomViewHidden() = callback.onCustomViewHidden()
}

/**
 * Behaves exactly like CustomViewCallbackWrapper: hiding forwards to X5's callback.
 */
internal class CustomViewCallbackWithIndexWrapper(private val callback: IX5WebChromeClient.CustomViewCallback) :
    android.webkit.WebChromeClient.CustomViewCallback {
    override fun onCustomViewHidden() = callback.onCustomViewHidden()
}

/**
 * The chosen Uris go to X5's callback, a null array included.
 */
internal class FileChooserCallbackWrapper(private val callback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>) : ValueCallback<Array<Uri>> {
    override fun onReceiveValue(value: Array<Uri>?) = callback.onReceiveValue(value)
}

/**
 * The single chosen Uri goes to X5's callback, null included.
 */
internal class OpenFileChooserCallbackWrapper(private val callback: com.tencent.smtt.sdk.ValueCallback<Uri>) : ValueCallback<Uri> {
    override fun onReceiveValue(value: Uri?) = callback.onReceiveValue(value)
}

/** X5's load error as the engine-neutral one; a missing error reads as code 0, no description. */
internal class WebViewErrorWrapper(private val error: com.tencent.smtt.export.external.interfaces.WebResourceError?) : WebResourceError() {
    /**
     * A null X5 error reads as code 0 and an empty description.
     */
    override fun getErrorCode(): Int = error?.errorCode ?: 0
    override fun getDescription(): CharSequence = error?.description ?: ""
}

internal class RenderProcessGoneWrapper(private val detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail?) :
    WebViewClient.RenderProcessGoneDetail {
    /**
     * A null detail reports no crash.
     */
    override fun didCrash(): Boolean = detail?.didCrash() == true
}

/** X5's SSL error handler as the engine-neutral one; a missing handler does nothing. */
internal class TbsSslErrorHandlerWrapper(private val handler: com.tencent.smtt.export.external.interfaces.SslErrorHandler?) : SslErrorHandler {
    /**
     * With a null handler, cancel and proceed do nothing here, so the request is neither cancelled
     * nor resumed through this wrapper.
     */
    override fun cancel() {
        handler?.cancel()
    }

    override fun proceed() {
        handler?.proceed()
    }
}
