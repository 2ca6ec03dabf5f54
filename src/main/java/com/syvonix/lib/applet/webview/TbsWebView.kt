/*
 * Adapts an X5 WebView to the program's IWebView interface, so callers work with android.webkit
 * types while the X5 engine renders. The underlying ScrollAwareWebView is created lazily on first
 * use, and most IWebView methods forward to it, converting values through WebViewTypeAdapters
 * where the types differ. Setting a chrome or view client installs an anonymous X5 client that
 * passes this wrapper, not the X5 view, as the view argument and wraps each X5 request, result and
 * callback before handing it on. A destroyed flag, set from outside through setDestroyed, decides
 * whether executeJavaScript still runs scripts.
 */
package com.syvonix.lib.applet.webview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebSettings
import com.syvonix.lib.applet.modules.ext.createWithConfigurationRestore
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.webview.WebViewTypeAdapters.toAndroidResponse
import com.syvonix.lib.applet.webview.WebViewTypeAdapters.toBackForwardList
import com.syvonix.lib.applet.webview.WebViewTypeAdapters.toJsPromptResult
import com.syvonix.lib.applet.webview.WebViewTypeAdapters.toJsResult
import com.syvonix.lib.applet.webview.WebViewTypeAdapters.toRequest
import com.syvonix.lib.applet.webview.WebViewTypeAdapters.toSettings
import com.syvonix.lib.applet.webview.WebViewTypeAdapters.toTencentResponse
import com.tencent.smtt.export.external.interfaces.ClientCertRequest
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.PermissionRequest
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebStorage

/**
 * enableCallbacks is read only inside the lazy initializer, so it fixes at construction whether
 * the scroll callback client is installed; it cannot be changed later.
 */
class TbsWebView(context: Context, enableCallbacks: Boolean) : IWebView {

    companion object {
        private const val TAG = "TbsWebView"
    }

    /**
     * True once setDestroyed(true) is called; destroy() does not touch it, so a caller that
     * destroys the view must also set this flag for executeJavaScript to stop evaluating scripts.
     */
    private var destroyed: Boolean = false

    /**
     * Creates the X5 view on the first access of tbsWebView, inside
     * createWithConfigurationRestore. With enableCallbacks, one ScrollCallbackClient serves both
     * as the view's callback client and, wrapped, as the X5 client extension; without it, the view
     * gets neither.
     */
    private val webViewLazy: Lazy<com.tencent.smtt.sdk.WebView> = lazy {
        context.createWithConfigurationRestore {
            if (enableCallbacks) {
                ScrollAwareWebView(context).also { tbsWebView ->
                    val webViewClientCallback = ScrollCallbackClient(tbsWebView)
                    tbsWebView.setWebViewCallbackClient(webViewClientCallback)
                    // x5WebViewExtension is null when the X5 core is not in use (compare
                    // isUseX5Core), and then only the callback client above is installed.
                    tbsWebView.x5WebViewExtension?.setWebViewClientExtension(WebViewClientExtensionWrapper(webViewClientCallback))
                }
            } else {
                ScrollAwareWebView(context)
            }
        }
    }

    private var scrollListener: IWebView.OnScrollListener? = null

    /**
     * Every access goes through the lazy value, so the first call to any method that touches it,
     * even destroy() or a plain getter, creates the view.
     */
    private val tbsWebView get() = webViewLazy.value

    /**
     * Wraps the X5 settings together with the view into a platform WebSettings via toSettings, so
     * callers set options through the android.webkit API.
     */
    override fun getSettings(): WebSettings {
        return toSettings(tbsWebView.settings, tbsWebView)
    }

    override fun addJavascriptInterface(`object`: Any, name: String) {
        tbsWebView.addJavascriptInterface(`object`, name)
    }

    /**
     * The inner view must be a ViewGroup, otherwise the cast throws ClassCastException; children
     * go into the view from getInnerView, tbsWebView.view.
     */
    override fun addToInnerView(childView: View, lp: ViewGroup.LayoutParams) {
        (innerView as ViewGroup).addView(childView, lp)
    }

    override fun addToInnerView(childView: View, width: Int, height: Int) {
        (innerView as ViewGroup).addView(childView, width, height)
    }

    override fun canGoBack(): Boolean {
        return tbsWebView.canGoBack()
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return tbsWebView.canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return tbsWebView.canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return tbsWebView.canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return tbsWebView.canZoomOut()
    }

    override fun capturePicture(): Picture? {
        return tbsWebView.capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        tbsWebView.clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        tbsWebView.clearFormData()
    }

    override fun clearHistory() {
        tbsWebView.clearHistory()
    }

    override fun clearSslPreferences() {
        tbsWebView.clearSslPreferences()
    }

    override fun clearView() {
        tbsWebView.clearView()
    }

    /**
     * The X5 history list is converted by toBackForwardList into a platform WebBackForwardList;
     * restoreState and saveState convert their results the same way.
     */
    override fun copyBackForwardList(): WebBackForwardList {
        return toBackForwardList(tbsWebView.copyBackForwardList())
    }

    override fun createPrintDocumentAdapter(documentName: String): Any? {
        return tbsWebView.createPrintDocumentAdapter(documentName)
    }

    /**
     * Only the X5 view is destroyed; the destroyed flag keeps its value and must be set through
     * setDestroyed. Called before any other method, this first creates the view.
     */
    override fun destroy() {
        tbsWebView.destroy()
    }

    override fun documentHasImages(response: Message) {
        tbsWebView.documentHasImages(response)
    }

    /**
     * Runs script on the main thread. On the main thread it is evaluated at once with the result
     * routed through ScrollListenerCallback; from any other thread it is posted to the main
     * handler, where the result goes straight to resultCallback. Nothing is evaluated once
     * isDestroyed is true.
     */
    override fun executeJavaScript(script: String, resultCallback: ValueCallback<String>?) {
        if (isDestroyed) {
            FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
            return
        }
        // Looper.myLooper() is null on a thread without a looper, which never equals the main
        // looper, so such threads also take the posting path below.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            tbsWebView.evaluateJavascript(script, ScrollListenerCallback(resultCallback))
            return
        }
        MainThreadHandler.getHandler().post {
            // Checked again because setDestroyed(true) may be called between posting and running;
            // a skipped script is logged, and resultCallback is then never invoked.
            if (isDestroyed) {
                FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
            } else {
                tbsWebView.evaluateJavascript(script,
                    object : com.tencent.smtt.sdk.ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            resultCallback?.onReceiveValue(value)
                        }
                    }
                )
            }
        }
    }

    override fun pauseTimers() {
        tbsWebView.pauseTimers()
    }

    override fun flingScroll(vx: Int, vy: Int) {
        tbsWebView.flingScroll(vx, vy)
    }

    override fun freeMemory() {
        tbsWebView.freeMemory()
    }

    override fun getCertificate(): SslCertificate? {
        return tbsWebView.certificate
    }

    override fun getContentHeight(): Int {
        return tbsWebView.contentHeight
    }

    override fun getFavicon(): Bitmap? {
        return tbsWebView.favicon
    }

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? {
        return tbsWebView.getHttpAuthUsernamePassword(host, realm)
    }

    /**
     * Returns the X5 view's own view object, which the addToInnerView methods cast to ViewGroup,
     * while getWebView returns the X5 WebView itself.
     */
    override fun getInnerView(): View {
        return tbsWebView.view
    }

    override fun getOriginalUrl(): String? {
        return tbsWebView.originalUrl
    }

    override fun getProgress(): Int {
        return tbsWebView.progress
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        return tbsWebView.rendererPriorityWaivedWhenNotVisible
    }

    override fun getRendererRequestedPriority(): Int {
        return tbsWebView.rendererRequestedPriority
    }

    override fun getScale(): Float {
        return tbsWebView.scale
    }

    override fun getTitle(): String? {
        return tbsWebView.title
    }

    override fun getUrl(): String? {
        return tbsWebView.url
    }

    override fun getVisibleTitleHeight(): Int {
        return tbsWebView.visibleTitleHeight
    }

    override fun getWebScrollX(): Int {
        return tbsWebView.webScrollX
    }

    override fun getWebScrollY(): Int {
        return tbsWebView.webScrollY
    }

    override fun getWebView(): View {
        return tbsWebView
    }

    override fun goBack() {
        tbsWebView.goBack()
    }

    override fun goBackOrForward(steps: Int) {
        tbsWebView.goBackOrForward(steps)
    }

    override fun goForward() {
        tbsWebView.goForward()
    }

    /**
     * Copies type and extra from the X5 hit-test result into the program's HitTestResult, so
     * callers never hold the X5 object.
     */
    override fun hitTestResult(): HitTestResult {
        val hitTestResult = tbsWebView.getHitTestResult()
        return HitTestResult(hitTestResult.type, hitTestResult.extra)
    }

    override fun invokeZoomPicker() {
        tbsWebView.invokeZoomPicker()
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return tbsWebView.isPrivateBrowsingEnabled
    }

    override fun onPause() {
        tbsWebView.onPause()
    }

    override fun onResume() {
        tbsWebView.onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return tbsWebView.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return tbsWebView.overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return tbsWebView.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return tbsWebView.pageUp(top)
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        tbsWebView.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(
        baseUrl: String?,
        data: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) {
        tbsWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        tbsWebView.loadUrl(url, additionalHttpHeaders)
    }

    override fun loadUrl(url: String) {
        tbsWebView.loadUrl(url)
    }

    override fun postUrl(url: String, postData: ByteArray) {
        tbsWebView.postUrl(url, postData)
    }

    override fun reload() {
        tbsWebView.reload()
    }

    override fun removeJavascriptInterface(name: String) {
        tbsWebView.removeJavascriptInterface(name)
    }

    override fun requestFocusNodeHref(hrefMsg: Message?) {
        tbsWebView.requestFocusNodeHref(hrefMsg)
    }

    override fun requestImageRef(msg: Message) {
        tbsWebView.requestImageRef(msg)
    }

    override fun restoreState(inState: Bundle): WebBackForwardList {
        return toBackForwardList(tbsWebView.restoreState(inState))
    }

    override fun resumeTimers() {
        tbsWebView.resumeTimers()
    }

    override fun savePassword(host: String, username: String, password: String) {
        tbsWebView.savePassword(host, username, password)
    }

    override fun saveState(outState: Bundle): WebBackForwardList {
        return toBackForwardList(tbsWebView.saveState(outState))
    }

    override fun saveWebArchive(filename: String) {
        tbsWebView.saveWebArchive(filename)
    }

    override fun saveWebArchive(filename: String, autoname: Boolean, callback: ValueCallback<String>) {
        // The platform callback reaches the X5 view inside SaveWebArchiveCallback.
        tbsWebView.saveWebArchive(filename, autoname, SaveWebArchiveCallback(callback))
    }

    override fun setCertificate(certificate: SslCertificate?) {
        tbsWebView.setCertificate(certificate)
    }

    /**
     * Only changes the flag read by executeJavaScript; the X5 view is neither touched nor created.
     */
    override fun setDestroyed(value: Boolean) {
        destroyed = value
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun setDownloadListener(listener: DownloadListener?) {
        // A wrapper is installed even for a null listener, so the X5 view always receives a
        // DownloadListenerWrapper object; setPictureListener does the same with
        // PictureListenerWrapper.
        tbsWebView.setDownloadListener(DownloadListenerWrapper(listener))
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        tbsWebView.setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(
        host: String?,
        realm: String?,
        username: String?,
        password: String?
    ) {
        tbsWebView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun setInitialScale(scaleInPercent: Int) {
        tbsWebView.setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        tbsWebView.setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        tbsWebView.setNetworkAvailable(networkUp)
    }

    /**
     * Only replaces the stored listener; the X5 view is not touched, so this call does not create
     * it.
     */
    override fun setOnScrollListener(listener: IWebView.OnScrollListener?) {
        scrollListener = listener
    }

    override fun setPictureListener(listener: android.webkit.WebView.PictureListener?) {
        tbsWebView.setPictureListener(PictureListenerWrapper(listener))
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        tbsWebView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
    }

    /**
     * Held for callers through setWebViewShouldBeTouched and isWebViewShouldBeTouched; setting it
     * does not touch the X5 view.
     */
    private var webViewShouldBeTouched: Boolean = false

    override fun setWebViewShouldBeTouched(value: Boolean) {
        this.webViewShouldBeTouched = value
    }

    override fun isWebViewShouldBeTouched(): Boolean {
        return webViewShouldBeTouched
    }

    /**
     * Applies the flags to the Android view first, then to the X5 extension when one exists;
     * without the extension only the view flags take effect and a debug line is logged.
     */
    override fun setScrollBarEnabled(enabledHorizontal: Boolean, enabledVertical: Boolean) {
        val webView = this.webView
        webView.isHorizontalScrollBarEnabled = enabledHorizontal
        webView.isVerticalScrollBarEnabled = enabledVertical

        // The X5 core draws its own scroll bars, so they are configured on the extension too
        val ix5WebViewExtension = tbsWebView.x5WebViewExtension
        if (tbsWebView.x5WebViewExtension == null) {
            FLog.d(TAG,"setScrollBarEnabled ix5WebViewExtension is null")
            return
        }
        ix5WebViewExtension.setHorizontalScrollBarEnabled(enabledHorizontal)
        ix5WebViewExtension.setVerticalScrollBarEnabled(enabledVertical)
        // Whenever the extension exists, both track drawables are set to null regardless of the
        // enabled flags.
        ix5WebViewExtension.setHorizontalTrackDrawable(null)
        ix5WebViewExtension.setVerticalTrackDrawable(null)
    }

    override fun setScrollBarStyle(style: Int) {
        tbsWebView.scrollBarStyle = style
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        tbsWebView.setVerticalScrollbarOverlay(overlay)
    }

    /**
     * Holds the client given to setWebChromeClient, null included; it is assigned before the X5
     * chrome client is replaced.
     */
    private var webChromeClient: WebChromeClient? = null
    override fun getWebChromeClient(): WebChromeClient? {
        return webChromeClient
    }

    /**
     * Installs an anonymous X5 WebChromeClient that forwards each callback to client, passing this
     * wrapper instead of the X5 view and wrapping X5 callbacks and requests in adapter classes.
     * Many nullable X5 arguments are unwrapped with !!, so a null from the engine throws
     * NullPointerException inside that callback. Null removes the X5 chrome client.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        webChromeClient = client
        if (client == null) {
            tbsWebView.setWebChromeClient(null)
            return
        }
        tbsWebView.setWebChromeClient(object : com.tencent.smtt.sdk.WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap? {
                return client.defaultVideoPoster
            }

            override fun getVideoLoadingProgressView(): View? {
                return client.videoLoadingProgressView
            }

            override fun getVisitedHistory(callback: com.tencent.smtt.sdk.ValueCallback<Array<String>>?) {
                // callback!! throws if the engine passes null; the visited-history list reaches
                // the X5 callback through StringArrayCallback.
                client.getVisitedHistory(StringArrayCallback(callback!!))
            }

            override fun onCloseWindow(window: com.tencent.smtt.sdk.WebView?) {
                // The X5 window argument is ignored; the client always receives this wrapper.
                client.onCloseWindow(this@TbsWebView)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Maps each of the five X5 console levels to the platform level of the same name,
                // for example X5 ERROR to android ERROR; the when is used as a value, so it has to
                // name every X5 level.
                val messageLevel = with(consoleMessage) {
                    when (messageLevel()) {
                        ConsoleMessage.MessageLevel.WARNING ->
                            android.webkit.ConsoleMessage.MessageLevel.WARNING
                        ConsoleMessage.MessageLevel.TIP ->
                            android.webkit.ConsoleMessage.MessageLevel.TIP
                        ConsoleMessage.MessageLevel.LOG ->
                            android.webkit.ConsoleMessage.MessageLevel.LOG
                        ConsoleMessage.MessageLevel.DEBUG ->
                            android.webkit.ConsoleMessage.MessageLevel.DEBUG
                        ConsoleMessage.MessageLevel.ERROR ->
                            android.webkit.ConsoleMessage.MessageLevel.ERROR
                    }
                }
                // A new platform ConsoleMessage is built from the X5 message, source, line number
                // and mapped level, and the client's Boolean goes back to the engine.
                return client.onConsoleMessage(
                    android.webkit.ConsoleMessage(
                        consoleMessage.message(),
                        consoleMessage.sourceId(),
                        consoleMessage.lineNumber(),
                        messageLevel
                    )
                )
            }

            override fun onCreateWindow(
                view: com.tencent.smtt.sdk.WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // resultMsg reaches the client as the same Message object.
                return client.onCreateWindow(this@TbsWebView, isDialog, isUserGesture, resultMsg)
            }

            override fun onExceededDatabaseQuota(
                url: String?,
                databaseIdentifier: String?,
                currentQuota: Long,
                estimatedSize: Long,
                totalUsedQuota: Long,
                quotaUpdater: WebStorage.QuotaUpdater?
            ) {
                // quotaUpdater!! throws on null; otherwise the updater reaches the client inside
                // QuotaUpdaterWrapper.
                client.onExceededDatabaseQuota(
                    url,
                    databaseIdentifier,
                    currentQuota,
                    estimatedSize,
                    totalUsedQuota,
                    QuotaUpdaterWrapper(quotaUpdater!!)
                )
            }

            override fun onGeolocationPermissionsHidePrompt() {
                client.onGeolocationPermissionsHidePrompt()
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissionsCallback?
            ) {
                // The X5 geolocation callback is forced non-null and wrapped in
                // GeolocationCallbackWrapper; the origin string passes through as is.
                client.onGeolocationPermissionsShowPrompt(origin, GeolocationCallbackWrapper(callback!!))
            }

            override fun onHideCustomView() {
                client.onHideCustomView()
            }

            override fun onJsAlert(
                view: com.tencent.smtt.sdk.WebView?,
                url: String?,
                message: String?,
                result: com.tencent.smtt.export.external.interfaces.JsResult?
            ): Boolean {
                // toJsResult adapts the X5 result so the client can confirm or cancel through the
                // platform JsResult type; onJsBeforeUnload and onJsConfirm use the same
                // adaptation.
                return client.onJsAlert(
                    this@TbsWebView,
                    url,
                    message,
                    toJsResult(result!!)
                )
            }

            override fun onJsBeforeUnload(
                view: com.tencent.smtt.sdk.WebView?,
                url: String?,
                message: String?,
                result: com.tencent.smtt.export.external.interfaces.JsResult?
            ): Boolean {
                return client.onJsBeforeUnload(
                    this@TbsWebView,
                    url,
                    message,
                    toJsResult(result!!)
                )
            }

            override fun onJsConfirm(
                view: com.tencent.smtt.sdk.WebView?,
                url: String?,
                message: String?,
                result: com.tencent.smtt.export.external.interfaces.JsResult?
            ): Boolean {
                return client.onJsConfirm(
                    this@TbsWebView,
                    url,
                    message,
                    toJsResult(result!!)
                )
            }

            override fun onJsPrompt(
                view: com.tencent.smtt.sdk.WebView?,
                url: String?,
                message: String?,
                default: String?,
                result: com.tencent.smtt.export.external.interfaces.JsPromptResult?
            ): Boolean {
                // Prompt results use toJsPromptResult instead, and the default text passes through
                // unchanged.
                return client.onJsPrompt(
                    this@TbsWebView,
                    url,
                    message,
                    default,
                    toJsPromptResult(result!!)
                )
            }

            override fun onJsTimeout(): Boolean {
                return client.onJsTimeout()
            }

            // New and cancelled requests get separate wrapper classes, PermissionRequestWrapper
            // here and PermissionRequestCanceledWrapper below.
            override fun onPermissionRequest(request: PermissionRequest?) {
                client.onPermissionRequest(PermissionRequestWrapper(request!!))
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                client.onPermissionRequestCanceled(PermissionRequestCanceledWrapper(request!!))
            }

            // newProgress passes unchanged; as in every forwarded callback, the X5 view argument
            // is replaced by this wrapper.
            override fun onProgressChanged(view: com.tencent.smtt.sdk.WebView?, newProgress: Int) {
                client.onProgressChanged(this@TbsWebView, newProgress)
            }

            // icon and, below, title are declared non-null, so a null from the engine fails at the
            // call before reaching the client.
            override fun onReceivedIcon(view: com.tencent.smtt.sdk.WebView?, icon: Bitmap) {
                client.onReceivedIcon(this@TbsWebView, icon)
            }

            override fun onReceivedTitle(view: com.tencent.smtt.sdk.WebView?, title: String) {
                client.onReceivedTitle(this@TbsWebView, title)
            }

            override fun onReceivedTouchIconUrl(
                view: com.tencent.smtt.sdk.WebView?,
                url: String,
                precomposed: Boolean
            ) {
                client.onReceivedTouchIconUrl(this@TbsWebView, url, precomposed)
            }

            override fun onRequestFocus(view: com.tencent.smtt.sdk.WebView?) {
                client.onRequestFocus(this@TbsWebView)
            }

            override fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback?) {
                // The two onShowCustomView overloads use different callback wrappers; the second
                // also passes its Int argument i through.
                client.onShowCustomView(view, CustomViewCallbackWrapper(callback!!))
            }

            override fun onShowCustomView(
                view: View,
                i: Int,
                callback: IX5WebChromeClient.CustomViewCallback?
            ) {
                client.onShowCustomView(view, i, CustomViewCallbackWithIndexWrapper(callback!!))
            }

            override fun onShowFileChooser(
                view: com.tencent.smtt.sdk.WebView?,
                callback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>?,
                params: com.tencent.smtt.sdk.WebChromeClient.FileChooserParams?
            ): Boolean {
                // The result callback and the chooser parameters are both forced non-null and
                // wrapped, so the client answers with platform types and its return value goes
                // back to the engine.
                return client.onShowFileChooser(
                    this@TbsWebView,
                    FileChooserCallbackWrapper(callback!!),
                    FileChooserParamsWrapper(params!!)
                )
            }

            override fun openFileChooser(
                callback: com.tencent.smtt.sdk.ValueCallback<Uri>?,
                acceptType: String,
                capture: String
            ) {
                // The single-Uri chooser callback is wrapped in OpenFileChooserCallbackWrapper;
                // acceptType and capture pass through unchanged.
                client.openFileChooser(OpenFileChooserCallbackWrapper(callback!!), acceptType, capture)
            }
        })
    }

    /**
     * Holds the last client given to setWebViewClient; unlike the chrome client, it is assigned
     * only after the X5 client has been replaced, so if that throws the previous value stays.
     */
    private var webViewClient: WebViewClient? = null
    override fun getWebViewClient(): WebViewClient? {
        return webViewClient
    }

    /**
     * Installs an anonymous X5 WebViewClient that forwards each callback to client with this
     * wrapper as the view, converting requests with toRequest and responses with toAndroidResponse
     * or toTencentResponse. As in setWebChromeClient, several nullable X5 arguments are unwrapped
     * with !!.
     */
    override fun setWebViewClient(client: WebViewClient?) {
        if (client == null) {
            tbsWebView.setWebViewClient(null)
            webViewClient = client
            return
        }
        tbsWebView.setWebViewClient(object : com.tencent.smtt.sdk.WebViewClient() {
            override fun doUpdateVisitedHistory(
                view: com.tencent.smtt.sdk.WebView?,
                url: String?,
                isReload: Boolean
            ) {
                client.doUpdateVisitedHistory(this@TbsWebView, url, isReload)
            }

            override fun onFormResubmission(
                view: com.tencent.smtt.sdk.WebView?,
                dontResend: Message,
                resend: Message?
            ) {
                client.onFormResubmission(this@TbsWebView, dontResend, resend)
            }

            override fun onLoadResource(view: com.tencent.smtt.sdk.WebView?, url: String?) {
                client.onLoadResource(this@TbsWebView, url)
            }

            override fun onPageCommitVisible(view: com.tencent.smtt.sdk.WebView?, url: String?) {
                client.onPageCommitVisible(this@TbsWebView, url)
            }

            override fun onPageFinished(view: com.tencent.smtt.sdk.WebView?, url: String?) {
                client.onPageFinished(this@TbsWebView, url)
            }

            override fun onPageStarted(view: com.tencent.smtt.sdk.WebView?, url: String?, favicon: Bitmap?) {
                client.onPageStarted(this@TbsWebView, url, favicon)
            }

            override fun onReceivedClientCertRequest(
                view: com.tencent.smtt.sdk.WebView?,
                request: ClientCertRequest?
            ) {
                client.onReceivedClientCertRequest(this@TbsWebView, ClientCertRequestWrapper(request!!))
            }

            override fun onReceivedError(
                view: com.tencent.smtt.sdk.WebView?,
                request: WebResourceRequest?,
                error: com.tencent.smtt.export.external.interfaces.WebResourceError?
            ) {
                // request!! throws on a null request, while a null error is handed to
                // WebViewErrorWrapper as is.
                client.onReceivedError(
                    this@TbsWebView,
                    toRequest(request!!),
                    WebViewErrorWrapper(error)
                )
            }

            override fun onReceivedError(
                view: com.tencent.smtt.sdk.WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // errorCode, description and failingUrl reach the client's matching overload
                // unchanged.
                client.onReceivedError(this@TbsWebView, errorCode, description, failingUrl)
            }

            override fun onReceivedHttpAuthRequest(
                view: com.tencent.smtt.sdk.WebView?,
                handler: com.tencent.smtt.export.external.interfaces.HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                // The handler may be null; HttpAuthHandlerWrapper then turns cancel and proceed
                // into no-ops and reports false for useHttpAuthUsernamePassword.
                client.onReceivedHttpAuthRequest(this@TbsWebView, HttpAuthHandlerWrapper(handler), host, realm)
            }

            override fun onReceivedHttpError(
                view: com.tencent.smtt.sdk.WebView?,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                // Any Exception from converting the request or response, or from the client
                // itself, is printed and swallowed here, so it does not propagate back into the X5
                // callback.
                try {
                    client.onReceivedHttpError(
                        this@TbsWebView,
                        toRequest(request),
                        toAndroidResponse(errorResponse)
                    )
                } catch (th: Exception) {
                    th.printStackTrace()
                }
            }

            override fun onReceivedLoginRequest(
                view: com.tencent.smtt.sdk.WebView?,
                realm: String?,
                account: String?,
                args: String?
            ) {
                client.onReceivedLoginRequest(this@TbsWebView, realm, account, args)
            }

            override fun onReceivedSslError(
                view: com.tencent.smtt.sdk.WebView?,
                handler: com.tencent.smtt.export.external.interfaces.SslErrorHandler?,
                error: SslError?
            ) {
                // The X5 SSL error is rebuilt as a platform android.net.http.SslError from its
                // primary error, certificate and URL, and error!! throws on null; the possibly
                // null handler goes into TbsSslErrorHandlerWrapper.
                client.onReceivedSslError(
                    this@TbsWebView,
                    TbsSslErrorHandlerWrapper(handler),
                    android.net.http.SslError(
                        error!!.primaryError,
                        error.certificate,
                        error.url
                    )
                )
            }

            override fun onRenderProcessGone(
                view: com.tencent.smtt.sdk.WebView?,
                detail: com.tencent.smtt.sdk.WebViewClient.RenderProcessGoneDetail?
            ): Boolean {
                // detail may be null and is passed to RenderProcessGoneWrapper as is; the client's
                // Boolean goes back to the engine unchanged.
                return client.onRenderProcessGone(this@TbsWebView, RenderProcessGoneWrapper(detail))
            }

            override fun onScaleChanged(
                view: com.tencent.smtt.sdk.WebView?,
                oldScale: Float,
                newScale: Float
            ) {
                client.onScaleChanged(this@TbsWebView, oldScale, newScale)
            }

            override fun onTooManyRedirects(
                view: com.tencent.smtt.sdk.WebView?,
                cancelMsg: Message?,
                continueMsg: Message?
            ) {
                client.onTooManyRedirects(this@TbsWebView, cancelMsg, continueMsg)
            }

            override fun onUnhandledKeyEvent(view: com.tencent.smtt.sdk.WebView?, event: KeyEvent?) {
                client.onUnhandledKeyEvent(this@TbsWebView, event)
            }

            override fun shouldInterceptRequest(
                view: com.tencent.smtt.sdk.WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // A null from the client is returned as null; a platform response is converted
                // with toTencentResponse. request!! throws when the engine passes null.
                return client.shouldInterceptRequest(this@TbsWebView, toRequest(request!!))?.let {
                    toTencentResponse(it)
                }
            }

            override fun shouldInterceptRequest(
                view: com.tencent.smtt.sdk.WebView?,
                url: String?
            ): WebResourceResponse? {
                // The URL-only overload follows the same rule: null stays null, anything else is
                // converted.
                return client.shouldInterceptRequest(this@TbsWebView, url)?.let {
                    toTencentResponse(it)
                }
            }

            override fun shouldInterceptRequest(
                view: com.tencent.smtt.sdk.WebView?,
                webResourceRequest: WebResourceRequest?,
                bundle: Bundle?
            ): WebResourceResponse? {
                // Same as the request overload, with the X5 bundle passed through to the client
                // untouched.
                return client.shouldInterceptRequest(this@TbsWebView, toRequest(webResourceRequest!!), bundle)?.let {
                    toTencentResponse(it)
                }
            }

            override fun shouldOverrideKeyEvent(view: com.tencent.smtt.sdk.WebView?, event: KeyEvent?): Boolean {
                return client.shouldOverrideKeyEvent(this@TbsWebView, event)
            }

            override fun shouldOverrideUrlLoading(
                view: com.tencent.smtt.sdk.WebView?,
                url: String?
            ): Boolean {
                return client.shouldOverrideUrlLoading(this@TbsWebView, url)
            }

            override fun shouldOverrideUrlLoading(
                view: com.tencent.smtt.sdk.WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // The request form is converted with toRequest and request!! throws on null; the
                // URL form above passes url straight through.
                return client.shouldOverrideUrlLoading(this@TbsWebView, toRequest(request!!))
            }
        })
        webViewClient = client
    }

    override fun stopLoading() {
        tbsWebView.stopLoading()
    }

    /**
     * True for this class whether or not the X5 core is active; isUseX5Core reports that
     * separately.
     */
    override fun isTbsWebView(): Boolean = true

    /**
     * Reports the X5 core as in use exactly when the view exposes an x5WebViewExtension; like most
     * members, it creates the view if needed.
     */
    override fun isUseX5Core(): Boolean {
        return tbsWebView.x5WebViewExtension != null
    }

    override fun zoomIn(): Boolean {
        return tbsWebView.zoomIn()
    }

    override fun zoomOut(): Boolean {
        return tbsWebView.zoomOut()
    }

}
