/*
 * Provides an abstract FrameLayout that implements IWebView, where each override forwards the call
 * unchanged to a delegate engine. By default WebViewFactory builds the delegate. It picks the
 * Tencent TBS engine when TbsChecker allows X5 for both the app config and the app info, and the
 * platform WebKit view otherwise. On construction the delegate's view becomes a full-size child,
 * and debug mode turns on web contents debugging through the companion. The companion's static
 * settings act process-wide, and on the platform engine the data directory suffix must be set
 * before any web view exists in the process.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The webView default is evaluated only when the caller passes no engine, so a subclass that
 * supplies its own IWebView skips both TbsChecker and the factory. With finAppInfo null, only
 * config.isDisableTbs can veto TBS. For example, config not disabling TBS, null info and an
 * installed TBS version of 0 yields a WebKit delegate.
 */
@SuppressLint("ViewConstructor")
abstract class WebView(
    context: Context,
    config: FinAppConfig,
    val forShowComponent: Boolean,
    val finAppInfo: FinAppInfo?,
    webView: IWebView = WebViewFactory.create(context, TbsChecker.canUseTbsWithX5(context, config.isDisableTbs, finAppInfo?.isDisableTbs), config, forShowComponent, finAppInfo)
) : FrameLayout(context), IWebView {
    companion object {
        /**
         * Null until the first call, so the first setDebuggingEnabled always reaches an engine.
         * After that it remembers the last value sent.
         */
        private var debuggingEnabled: Boolean? = null

        /**
         * A repeat of the last value returns early, so true followed by true makes one engine
         * call. The engine is chosen by whether the TBS SDK classes load, not by which engine any
         * instance uses, so the platform call happens only when the SDK is absent.
         */
        fun setDebuggingEnabled(enabled: Boolean) {
            if (debuggingEnabled == enabled) {
                return
            }
            debuggingEnabled = enabled
            if (TbsChecker.isTbsSdkAvailable()) {
                com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(enabled)
            } else {
                android.webkit.WebView.setWebContentsDebuggingEnabled(enabled)
            }
        }

        /**
         * forceSystem bypasses TBS. If the Tencent call throws, the error is logged and the
         * platform call is made instead. The platform call itself is not wrapped, so anything it
         * throws, such as when a platform web view already exists, reaches the caller.
         */
        fun setDataDirectorySuffix(forceSystem: Boolean, suffix: String) {
            if (!forceSystem && TbsChecker.isTbsSdkAvailable()) {
                try {
                    com.tencent.smtt.sdk.WebView.setDataDirectorySuffix(suffix)
                } catch (e: Exception) {
                    FLog.w("WebView", "setDataDirectorySuffix error", e)
                    android.webkit.WebView.setDataDirectorySuffix(suffix)
                }
            } else {
                android.webkit.WebView.setDataDirectorySuffix(suffix)
            }
        }
    }

    /**
     * Declared above the init block on purpose: Kotlin runs initializers in declaration order. If
     * init moved above this line, initWebView would read delegate before it was assigned.
     */
    private val delegate: IWebView = webView

    init {
        initWebView()

        // This only ever enables debugging. Constructing with debug mode off leaves any earlier
        // process-wide setting as it was.
        if (config.isDebugMode) {
            setDebuggingEnabled(true)
        }
    }

    /**
     * The delegate must already have its view here. That view fills this frame, so layout and
     * touch reach the engine through this wrapper.
     */
    private fun initWebView() {
        addView(getWebView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    /**
     * The object is registered on the delegate engine under this name, and
     * removeJavascriptInterface must use the same name to undo it.
     */
    override fun addJavascriptInterface(`object`: Any, name: String) {
        delegate.addJavascriptInterface(`object`, name)
    }

    /**
     * The child goes into the delegate's inner view, not into this FrameLayout through its own
     * addView.
     */
    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        delegate.addToInnerView(view, params)
    }

    override fun addToInnerView(view: View, width: Int, height: Int) {
        delegate.addToInnerView(view, width, height)
    }

    override fun canGoBack(): Boolean {
        return delegate.canGoBack()
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return delegate.canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return delegate.canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return delegate.canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return delegate.canZoomOut()
    }

    override fun capturePicture(): Picture? {
        return delegate.capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        delegate.clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        delegate.clearFormData()
    }

    override fun clearHistory() {
        delegate.clearHistory()
    }

    override fun clearSslPreferences() {
        delegate.clearSslPreferences()
    }

    override fun clearView() {
        delegate.clearView()
    }

    /**
     * The platform WebBackForwardList type is returned whichever engine the delegate is.
     */
    override fun copyBackForwardList(): WebBackForwardList? {
        return delegate.copyBackForwardList()
    }

    override fun createPrintDocumentAdapter(documentName: String): Any? {
        return delegate.createPrintDocumentAdapter(documentName)
    }

    /**
     * Only the delegate is destroyed. Removing this frame from its parent and dropping references
     * are left to the caller.
     */
    override fun destroy() {
        delegate.destroy()
    }

    override fun documentHasImages(response: Message) {
        delegate.documentHasImages(response)
    }

    /**
     * The callback may be null when the script's result is not needed. It is passed through
     * unchanged.
     */
    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        delegate.executeJavaScript(script, callback)
    }

    override fun flingScroll(vx: Int, vy: Int) {
        delegate.flingScroll(vx, vy)
    }

    override fun freeMemory() {
        delegate.freeMemory()
    }

    override fun getCertificate(): SslCertificate? {
        return delegate.getCertificate()
    }

    override fun getContentHeight(): Int {
        return delegate.getContentHeight()
    }

    override fun getFavicon(): Bitmap? {
        return delegate.getFavicon()
    }

    /**
     * Host and realm are forwarded as given, null included, and a null array is passed back from
     * the delegate.
     */
    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? {
        return delegate.getHttpAuthUsernamePassword(host, realm)
    }

    /**
     * Unlike getWebView, which returns the view added as this frame's child, this returns whatever
     * inner view the delegate exposes, and it may be null.
     */
    override fun getInnerView(): View? {
        return delegate.getInnerView()
    }

    override fun getOriginalUrl(): String? {
        return delegate.getOriginalUrl()
    }

    override fun getProgress(): Int {
        return delegate.getProgress()
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return delegate.getRendererPriorityWaivedWhenNotVisible()
    }

    override fun getRendererRequestedPriority(): Int {
        return delegate.getRendererRequestedPriority()
    }

    override fun getScale(): Float {
        return delegate.getScale()
    }

    override fun getSettings(): WebSettings? {
        return delegate.getSettings()
    }

    override fun getTitle(): String? {
        return delegate.getTitle()
    }

    override fun getUrl(): String? {
        return delegate.getUrl()
    }

    /**
     * This is the same id WebViewFactory logs when it creates the delegate, so it links log lines
     * to this instance.
     */
    override fun getViewId(): Int {
        return delegate.getViewId()
    }

    override fun getVisibleTitleHeight(): Int {
        return delegate.getVisibleTitleHeight()
    }

    /**
     * Returns the package's own WebChromeClient last set through setWebChromeClient on the
     * delegate, not a platform client.
     */
    override fun getWebChromeClient(): WebChromeClient? {
        return delegate.getWebChromeClient()
    }

    override fun getWebScrollX(): Int {
        return delegate.getWebScrollX()
    }

    override fun getWebScrollY(): Int {
        return delegate.getWebScrollY()
    }

    /**
     * initWebView adds this view as a child during construction, so later calls return the view
     * already in this frame.
     */
    override fun getWebView(): View? {
        return delegate.getWebView()
    }

    override fun getWebViewClient(): WebViewClient? {
        return delegate.getWebViewClient()
    }

    override fun goBack() {
        delegate.goBack()
    }

    override fun goBackOrForward(steps: Int) {
        delegate.goBackOrForward(steps)
    }

    override fun goForward() {
        delegate.goForward()
    }

    /**
     * The delegate builds the HitTestResult, pairing its integer type with the optional extra
     * string.
     */
    override fun hitTestResult(): HitTestResult {
        return delegate.hitTestResult()
    }

    override fun invokeZoomPicker() {
        delegate.invokeZoomPicker()
    }

    /**
     * Destroyed state is held by the delegate, not by this frame, and it changes through destroy
     * or setDestroyed.
     */
    override fun isDestroyed(): Boolean {
        return delegate.isDestroyed()
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return delegate.isPrivateBrowsingEnabled()
    }

    /**
     * Both TBS queries are answered by the delegate. The factory gives a TbsWebView only when
     * TbsChecker allowed X5.
     */
    override fun isTbsWebView(): Boolean {
        return delegate.isTbsWebView()
    }

    override fun isUseX5Core(): Boolean {
        return delegate.isUseX5Core()
    }

    override fun isWebViewShouldBeTouched(): Boolean {
        return delegate.isWebViewShouldBeTouched()
    }

    /**
     * MIME type and encoding may be null and are passed to the delegate as they are.
     */
    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        delegate.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        delegate.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String) {
        delegate.loadUrl(url)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        delegate.loadUrl(url, additionalHttpHeaders)
    }

    /**
     * These are IWebView lifecycle calls, not FrameLayout ones, so the host must call them itself
     * for the engine to pause or resume.
     */
    override fun onPause() {
        delegate.onPause()
    }

    override fun onResume() {
        delegate.onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return delegate.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return delegate.overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return delegate.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return delegate.pageUp(top)
    }

    override fun pauseTimers() {
        delegate.pauseTimers()
    }

    override fun postUrl(url: String, postData: ByteArray) {
        delegate.postUrl(url, postData)
    }

    override fun reload() {
        delegate.reload()
    }

    override fun removeJavascriptInterface(name: String) {
        delegate.removeJavascriptInterface(name)
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) {
        delegate.requestFocusNodeHref(hrefMsg)
    }

    override fun requestImageRef(msg: Message) {
        delegate.requestImageRef(msg)
    }

    /**
     * The Bundle is handed straight to the delegate, so state saved by one engine type is read
     * back by whichever engine this instance has.
     */
    override fun restoreState(inState: Bundle): WebBackForwardList? {
        return delegate.restoreState(inState)
    }

    override fun resumeTimers() {
        delegate.resumeTimers()
    }

    override fun savePassword(host: String, username: String, password: String) {
        delegate.savePassword(host, username, password)
    }

    override fun saveState(outState: Bundle): WebBackForwardList? {
        return delegate.saveState(outState)
    }

    override fun saveWebArchive(filename: String) {
        delegate.saveWebArchive(filename)
    }

    override fun saveWebArchive(filename: String, autoName: Boolean, callback: ValueCallback<String>) {
        delegate.saveWebArchive(filename, autoName, callback)
    }

    /**
     * The page, service and web bridge senders share one signature. Event, data, viewId and
     * callback may each be null and are forwarded unchanged.
     */
    override fun sendToPageJSBridge(event: String?, data: String?, viewId: Int?, callback: ValueCallback<String>?) {
        delegate.sendToPageJSBridge(event, data, viewId, callback)
    }

    override fun sendToServiceJSBridge(event: String?, data: String?, viewId: Int?, callback: ValueCallback<String>?) {
        delegate.sendToServiceJSBridge(event, data, viewId, callback)
    }

    override fun sendToWebJSBridge(event: String?, data: String?, viewId: Int?, callback: ValueCallback<String>?) {
        delegate.sendToWebJSBridge(event, data, viewId, callback)
    }

    override fun setCertificate(certificate: SslCertificate?) {
        delegate.setCertificate(certificate)
    }

    /**
     * This lets a caller mark the delegate destroyed without calling destroy, which changes what
     * isDestroyed reports.
     */
    override fun setDestroyed(destroyed: Boolean) {
        delegate.setDestroyed(destroyed)
    }

    override fun setDownloadListener(listener: DownloadListener?) {
        delegate.setDownloadListener(listener)
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        delegate.setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        delegate.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun setInitialScale(scaleInPercent: Int) {
        delegate.setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        delegate.setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        delegate.setNetworkAvailable(networkUp)
    }

    /**
     * The listener is IWebView's own scroll interface and is stored by the delegate. Passing null
     * is allowed.
     */
    override fun setOnScrollListener(listener: IWebView.OnScrollListener?) {
        delegate.setOnScrollListener(listener)
    }

    /**
     * This takes the platform PictureListener type even when the delegate is the TBS engine.
     */
    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        delegate.setPictureListener(listener)
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        delegate.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }

    override fun setScrollBarEnabled(enableHorizontalScrollBar: Boolean, enableVerticalScrollBar: Boolean) {
        delegate.setScrollBarEnabled(enableHorizontalScrollBar, enableVerticalScrollBar)
    }

    override fun setScrollBarStyle(style: Int) {
        delegate.setScrollBarStyle(style)
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        delegate.setVerticalScrollbarOverlay(overlay)
    }

    /**
     * The client is the package's own WebViewClient, whose callbacks receive an IWebView rather
     * than a platform view.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        delegate.setWebChromeClient(client)
    }

    override fun setWebViewClient(client: WebViewClient?) {
        delegate.setWebViewClient(client)
    }

    /**
     * This sets the flag that isWebViewShouldBeTouched reads back. Both ends are stored in the
     * delegate.
     */
    override fun setWebViewShouldBeTouched(shouldBeTouched: Boolean) {
        delegate.setWebViewShouldBeTouched(shouldBeTouched)
    }

    override fun stopLoading() {
        delegate.stopLoading()
    }

    /**
     * The return value is the delegate's, so canZoomIn and canZoomOut describe the same engine's
     * zoom limits.
     */
    override fun zoomIn(): Boolean {
        return delegate.zoomIn()
    }

    override fun zoomOut(): Boolean {
        return delegate.zoomOut()
    }
}
