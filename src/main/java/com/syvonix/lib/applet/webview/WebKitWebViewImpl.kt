/*
 * Adapts a platform android.webkit.WebView to the IWebView interface, and most methods simply
 * forward to one web view that is built on first use. Clients given to setWebViewClient and
 * setWebChromeClient are wrapped in platform adapters that pass this object instead of the raw
 * WebView and wrap handlers and results in the library's own types. When hole rendering is enabled
 * and ViewHoleFinder accepts a view, that view is placed behind a transparent web view in its
 * parent. A touch-down on a visible CoverComponent inside such a view is refused by the web view,
 * so the touch reaches the view underneath. A destroyed flag, set only through setDestroyed, makes
 * the load, JavaScript-interface and script calls return early, and scripts are run on the main
 * thread.
 */
package com.syvonix.lib.applet.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Picture
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.cover.CoverComponent
import com.syvonix.lib.applet.hole.detect.ViewHoleFinder
import com.syvonix.lib.applet.modules.ext.createWithConfigurationRestore
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler

/**
 * The context builds the web view. The config and appInfo flags are combined by
 * ViewHoleFinder.resolveFlag to decide whether hole rendering applies in addToInnerView.
 */
class WebKitWebViewImpl(
    context: Context,
    private val config: FinAppConfig,
    webviewHetSpecd: Boolean,
    private val appInfo: FinAppInfo?
) : IWebView {

    /**
     * Built lazily, so the first call that touches webView (getWebView, any delegate, or a client
     * setter) creates it inside createWithConfigurationRestore. Every later call uses that same
     * instance.
     */
    private val webView: WebView by lazy {
        context.createWithConfigurationRestore {
            object : WebView(context) {
                /**
                 * super runs first so the view's own scroll state is updated before the optional
                 * listener sees the new and old offsets.
                 */
                override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                    super.onScrollChanged(l, t, oldl, oldt)
                    onScrollListener?.onScrollChanged(l, t, oldl, oldt)
                }

                // Touches that land on a cover view rendered below the web view are left to that view
                override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
                    // The hit test runs only on ACTION_DOWN. MOVE, UP and CANCEL events of the
                    // same gesture reuse the stored result, so a gesture that starts over a cover
                    // view stays away from the web view even if the finger moves over page
                    // content.
                    if (ev?.action == MotionEvent.ACTION_DOWN) {
                        holeActive = hitTestInnerViews(ev)
                    }
                    // Returning false means the web view does not consume the event, so the parent
                    // keeps dispatching the down to the children drawn beneath it. Those include
                    // the hole views inserted at a lower index by addToInnerView.
                    return if (holeActive) false else super.dispatchTouchEvent(ev)
                }
            }
        }
    }
    /**
     * Holds the ViewGroup hole views that addToInnerView placed behind the web view.
     * hitTestInnerViews scans it for CoverComponent children on every touch-down.
     */
    private val supportHoleRenderViews: MutableList<ViewGroup> by lazy { ArrayList<ViewGroup>() }
    /**
     * Only setDestroyed changes this flag, and destroy() leaves it unchanged. The guarded load and
     * script methods read it.
     */
    private var destroyed = false
    private var onScrollListener: IWebView.OnScrollListener? = null
    /**
     * Holds the result of the last ACTION_DOWN hit test until the next down arrives.
     */
    private var holeActive = false
    /**
     * Stored and returned for callers only. Touch dispatch in this class does not read it.
     */
    private var webViewShouldBeTouched = false
    /**
     * These are the library-level clients handed to the setters, kept so the getters can return
     * them. The platform web view holds adapter objects, not these references.
     */
    private var webViewClient: WebViewClient? = null
    private var webChromeClient: WebChromeClient? = null

    override fun getWebView(): View {
        return webView
    }

    override fun saveWebArchive(filename: String) {
        webView.saveWebArchive(filename)
    }

    /**
     * Does nothing, apart from a warning log, once the destroyed flag is set. This keeps objects
     * from being bound to a web view that callers have marked dead.
     */
    @SuppressLint("JavascriptInterface")
    override fun addJavascriptInterface(obj: Any, name: String) {
        if (isDestroyed()) {
            FLog.w(TAG, "addJavascriptInterface return, webView destroyed")
            return
        }
        webView.addJavascriptInterface(obj, name)
    }

    override fun addToInnerView(view: View, width: Int, height: Int) {
        addToInnerView(view, ViewGroup.LayoutParams(width, height))
    }

    /**
     * In hole mode the view becomes a sibling of the web view instead of a child. Precondition:
     * the web view must already be attached to a ViewGroup parent, or the cast throws.
     */
    override fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        if (ViewHoleFinder.resolveFlag(config.isEnableHoleRender, appInfo?.isEnableHoleRender) && ViewHoleFinder.isHoleView(view)) {
            // Without a transparent background, the web view would paint over the sibling inserted
            // beneath it.
            webView.setBackgroundColor(Color.TRANSPARENT)
            val parent = webView.parent

            (parent as ViewGroup).apply {
                // Inserting at the web view's current index pushes the web view up by one. For
                // example, if the web view is at index 2, the new view takes index 2 and the web
                // view moves to 3, so it is drawn after the new view and sits on top of it.
                addView(view, indexOfChild(webView), params)
            }
            // Only ViewGroups are recorded, because the hit test searches their descendants. A
            // plain View inserted here is still drawn beneath the web view but never takes touches
            // from it.
            if (view is ViewGroup) {
                supportHoleRenderViews.add(view)
            }
        } else {
            // Hole rendering is disabled or the view is not a hole view, so it is added as an
            // ordinary child of the web view and drawn over the page content.
            webView.addView(view, params)
        }
    }

    override fun canGoBack(): Boolean {
        return webView.canGoBack()
    }

    override fun canGoBackOrForward(steps: Int): Boolean {
        return webView.canGoBackOrForward(steps)
    }

    override fun canGoForward(): Boolean {
        return webView.canGoForward()
    }

    override fun canZoomIn(): Boolean {
        return webView.canZoomIn()
    }

    override fun canZoomOut(): Boolean {
        return webView.canZoomOut()
    }

    override fun capturePicture(): Picture? {
        return webView.capturePicture()
    }

    override fun clearCache(includeDiskFiles: Boolean) {
        return webView.clearCache(includeDiskFiles)
    }

    override fun clearFormData() {
        return webView.clearFormData()
    }

    override fun clearHistory() {
        return webView.clearHistory()
    }

    override fun clearSslPreferences() {
        return webView.clearSslPreferences()
    }

    override fun clearView() {
        return webView.clearView()
    }

    override fun copyBackForwardList(): WebBackForwardList {
        return webView.copyBackForwardList()
    }

    override fun createPrintDocumentAdapter(documentName: String): Any? {
        return webView.createPrintDocumentAdapter(documentName)
    }

    /**
     * Only the platform web view is destroyed. Callers must also call setDestroyed(true) if the
     * guarded methods should stop forwarding.
     */
    override fun destroy() {
        webView.destroy()
    }

    override fun documentHasImages(response: Message) {
        return webView.documentHasImages(response)
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        if (isDestroyed()) {
            FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
            return
        }
        // The flag is checked again inside the posted block because setDestroyed(true) may run
        // between posting and execution. The first check only avoids posting work that would be
        // dropped anyway.
        MainThreadHandler.post {
            if (isDestroyed()) {
                FLog.w(TAG, "executeJavaScript return, webView destroyed, script=$script")
                return@post
            }
            // The adapter passes the script result through unchanged. With a null callback the
            // result is evaluated and then discarded.
            webView.evaluateJavascript(script, object: ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    callback?.onReceiveValue(value)
                }
            })
        }
    }

    override fun flingScroll(vx: Int, vy: Int) {
        return webView.flingScroll(vx, vy)
    }

    override fun freeMemory() {
        return webView.freeMemory()
    }

    override fun getCertificate(): SslCertificate? {
        return webView.certificate
    }

    override fun getContentHeight(): Int {
        return webView.contentHeight
    }

    override fun getFavicon(): Bitmap? {
        return webView.favicon
    }

    override fun getHttpAuthUsernamePassword(host: String?, realm: String?): Array<String>? {
        return webView.getHttpAuthUsernamePassword(host, realm)
    }

    override fun getInnerView(): View {
        return webView
    }

    override fun getOriginalUrl(): String? {
        return webView.originalUrl
    }

    override fun getProgress(): Int {
        return webView.progress
    }

    override fun getRendererPriorityWaivedWhenNotVisible(): Boolean {
        // The renderer-priority API exists only from Android O. On older versions the getter
        // reports false, and the next one reports 0.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.rendererPriorityWaivedWhenNotVisible
        } else {
            false
        }
    }

    override fun getRendererRequestedPriority(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.rendererRequestedPriority
        } else {
            0
        }
    }

    override fun getScale(): Float {
        return webView.scale
    }

    override fun getSettings(): WebSettings {
        return webView.settings
    }

    override fun getTitle(): String? {
        return webView.title
    }

    override fun getUrl(): String? {
        return webView.url
    }

    /**
     * Always 0, because the web view here has no separate title bar area.
     */
    override fun getVisibleTitleHeight(): Int {
        return 0
    }

    override fun getWebChromeClient(): com.syvonix.lib.applet.webview.WebChromeClient? {
        return this.webChromeClient
    }

    override fun getWebScrollX(): Int {
        return webView.scrollX
    }

    override fun getWebScrollY(): Int {
        return webView.scrollY
    }

    override fun getWebViewClient(): WebViewClient? {
        return this.webViewClient
    }

    override fun goBack() {
        return webView.goBack()
    }

    override fun goBackOrForward(steps: Int) {
        return webView.goBackOrForward(steps)
    }

    override fun goForward() {
        return webView.goForward()
    }

    /**
     * Copies the type and extra from the platform result into the library's own HitTestResult, so
     * callers never handle WebView.HitTestResult directly.
     */
    override fun hitTestResult(): HitTestResult {
        return webView.hitTestResult.run {
            HitTestResult(type, extra)
        }
    }

    override fun invokeZoomPicker() {
        return webView.invokeZoomPicker()
    }

    override fun isDestroyed(): Boolean {
        return destroyed
    }

    override fun isPrivateBrowsingEnabled(): Boolean {
        return webView.isPrivateBrowsingEnabled
    }

    /**
     * Both engine queries return false for this platform WebView-based implementation.
     */
    override fun isTbsWebView(): Boolean {
        return false
    }

    override fun isUseX5Core(): Boolean {
        return false
    }

    override fun isWebViewShouldBeTouched(): Boolean {
        return webViewShouldBeTouched
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        return webView.loadData(data, mimeType, encoding)
    }

    /**
     * Like loadUrl below, this returns early with a warning once the destroyed flag is set.
     * loadData and postUrl have no such check.
     */
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        if (isDestroyed()) {
            FLog.w(TAG, "loadDataWithBaseURL return, webView destroyed")
            return
        }
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String) {
        if (isDestroyed()) {
            FLog.w(TAG, "loadUrl return, webView destroyed")
            return
        }
        webView.loadUrl(url)
    }

    override fun loadUrl(url: String, extraHeaders: Map<String, String>) {
        if (isDestroyed()) {
            FLog.w(TAG, "loadUrl return, webView destroyed")
            return
        }
        webView.loadUrl(url, extraHeaders)
    }

    override fun onPause() {
        return webView.onPause()
    }

    override fun onResume() {
        return webView.onResume()
    }

    override fun overlayHorizontalScrollbar(): Boolean {
        return webView.overlayHorizontalScrollbar()
    }

    override fun overlayVerticalScrollbar(): Boolean {
        return webView.overlayVerticalScrollbar()
    }

    override fun pageDown(bottom: Boolean): Boolean {
        return webView.pageDown(bottom)
    }

    override fun pageUp(top: Boolean): Boolean {
        return webView.pageUp(top)
    }

    override fun pauseTimers() {
        return webView.pauseTimers()
    }

    override fun postUrl(url: String, postData: ByteArray) {
        return webView.postUrl(url, postData)
    }

    override fun reload() {
        return webView.reload()
    }

    override fun removeJavascriptInterface(name: String) {
        return webView.removeJavascriptInterface(name)
    }

    override fun requestFocusNodeHref(response: Message?) {
        return webView.requestFocusNodeHref(response)
    }

    override fun requestImageRef(response: Message) {
        return webView.requestImageRef(response)
    }

    override fun restoreState(inState: Bundle): WebBackForwardList? {
        return webView.restoreState(inState)
    }

    override fun resumeTimers() {
        return webView.resumeTimers()
    }

    override fun savePassword(host: String, username: String, password: String) {
        return webView.savePassword(host, username, password)
    }

    override fun saveState(outState: Bundle): WebBackForwardList? {
        return webView.saveState(outState)
    }

    /**
     * The platform callback is typed ValueCallback<String?>, so the caller's ValueCallback<String>
     * is wrapped to match that type.
     */
    override fun saveWebArchive(filename: String, autoname: Boolean, callback: ValueCallback<String>) {
        webView.saveWebArchive(filename, autoname, SaveWebArchiveCallback<String>(callback))
    }

    override fun setCertificate(certificate: SslCertificate?) {
        return webView.setCertificate(certificate)
    }

    override fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    override fun setDownloadListener(listener: DownloadListener?) {
        // A wrapper is always installed, even for a null listener. With a null listener, download
        // events are simply dropped rather than falling back to the platform's default.
        webView.setDownloadListener(DownloadListenerWrapper(listener))
    }

    override fun setHorizontalScrollbarOverlay(overlay: Boolean) {
        return webView.setHorizontalScrollbarOverlay(overlay)
    }

    override fun setHttpAuthUsernamePassword(host: String?, realm: String?, username: String?, password: String?) {
        return webView.setHttpAuthUsernamePassword(host, realm, username, password)
    }

    override fun setInitialScale(scaleInPercent: Int) {
        return webView.setInitialScale(scaleInPercent)
    }

    override fun setMapTrackballToArrowKeys(setMap: Boolean) {
        return webView.setMapTrackballToArrowKeys(setMap)
    }

    override fun setNetworkAvailable(networkUp: Boolean) {
        return webView.setNetworkAvailable(networkUp)
    }

    /**
     * Stored only. The overridden onScrollChanged reads it on every scroll.
     */
    override fun setOnScrollListener(listener: IWebView.OnScrollListener?) {
        onScrollListener = listener
    }

    override fun setPictureListener(listener: WebView.PictureListener?) {
        // A wrapper is installed even for a null listener, and it then ignores new pictures.
        webView.setPictureListener(PictureListenerWrapper(listener))
    }

    override fun setRendererPriorityPolicy(rendererRequestedPriority: Int, waivedWhenNotVisible: Boolean) {
        // On versions before O the call has no effect, which matches the fixed defaults the
        // getters return there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible)
        }
    }

    override fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) {
        // getWebView() returns the same lazily built web view, so this only sets the two standard
        // View scrollbar flags on it.
        getWebView().run {
            isHorizontalScrollBarEnabled = horizontal
            isVerticalScrollBarEnabled = vertical
        }
    }

    override fun setScrollBarStyle(styleId: Int) {
        return webView.setScrollBarStyle(styleId)
    }

    override fun setVerticalScrollbarOverlay(overlay: Boolean) {
        return webView.setVerticalScrollbarOverlay(overlay)
    }

    override fun setWebChromeClient(chromeClient: com.syvonix.lib.applet.webview.WebChromeClient?) {
        this.webChromeClient = chromeClient
        // A null client removes the platform chrome client entirely. Otherwise an adapter forwards
        // each callback, passing this object wherever the platform would pass its WebView.
        webView.webChromeClient = if (null == chromeClient) null else object : android.webkit.WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap? {
                return chromeClient.getDefaultVideoPoster()
            }

            override fun getVideoLoadingProgressView(): View? {
                return chromeClient.getVideoLoadingProgressView()
            }

            override fun getVisitedHistory(callback: ValueCallback<Array<String>>) {
                return chromeClient.getVisitedHistory(callback)
            }

            override fun onCloseWindow(window: WebView?) {
                return chromeClient.onCloseWindow(this@WebKitWebViewImpl)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                return chromeClient.onConsoleMessage(consoleMessage)
            }

            // The legacy console callback is turned into a ConsoleMessage with level TIP and sent
            // to the single ConsoleMessage overload. The line number and source keep their values,
            // only in a different argument order.
            override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String?) {
                chromeClient.onConsoleMessage(ConsoleMessage(
                        message,
                        sourceID,
                        lineNumber,
                        ConsoleMessage.MessageLevel.TIP
                ))
            }

            // The platform WebView argument is ignored, and resultMsg is handed on unchanged, so
            // the client must complete the transport message itself.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                return chromeClient.onCreateWindow(this@WebKitWebViewImpl, isDialog, isUserGesture, resultMsg)
            }

            override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?, currentQuota: Long, estimatedSize: Long, totalUsedQuota: Long, quotaUpdater: WebStorage.QuotaUpdater) {
                return chromeClient.onExceededDatabaseQuota(
                        url,
                        databaseIdentifier,
                        currentQuota,
                        estimatedSize,
                        totalUsedQuota,
                        quotaUpdater
                )
            }

            override fun onGeolocationPermissionsHidePrompt() {
                chromeClient.onGeolocationPermissionsHidePrompt()
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
                chromeClient.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            override fun onHideCustomView() {
                chromeClient.onHideCustomView()
            }

            // Each JS dialog result is wrapped by JsResultAdapters. The client confirms or cancels
            // through that wrapper, and its boolean return tells the platform whether the dialog
            // was handled.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                return chromeClient.onJsAlert(this@WebKitWebViewImpl, url, message, JsResultAdapters.toJsResult(result))
            }

            override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                return chromeClient.onJsBeforeUnload(this@WebKitWebViewImpl, url, message, JsResultAdapters.toJsResult(result))
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
                return chromeClient.onJsConfirm(this@WebKitWebViewImpl, url, message, JsResultAdapters.toJsResult(result))
            }

            override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
                return chromeClient.onJsPrompt(this@WebKitWebViewImpl, url, message, defaultValue, JsResultAdapters.toJsPromptResult(result))
            }

            override fun onJsTimeout(): Boolean {
                return chromeClient.onJsTimeout()
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                chromeClient.onPermissionRequest(request)
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                chromeClient.onPermissionRequestCanceled(request)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                chromeClient.onProgressChanged(this@WebKitWebViewImpl, newProgress)
            }

            override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
                chromeClient.onReceivedIcon(this@WebKitWebViewImpl, icon)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                return chromeClient.onReceivedTitle(this@WebKitWebViewImpl, title)
            }

            override fun onReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) {
                return chromeClient.onReceivedTouchIconUrl(this@WebKitWebViewImpl, url, precomposed)
            }

            override fun onRequestFocus(view: WebView?) {
                return chromeClient.onRequestFocus(this@WebKitWebViewImpl)
            }

            override fun onShowCustomView(view: View, callback: android.webkit.WebChromeClient.CustomViewCallback) {
                return chromeClient.onShowCustomView(view, callback)
            }

            override fun onShowCustomView(view: View, requestedOrientation: Int, callback: android.webkit.WebChromeClient.CustomViewCallback) {
                return chromeClient.onShowCustomView(view, requestedOrientation, callback)
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: android.webkit.WebChromeClient.FileChooserParams): Boolean {
                return chromeClient.onShowFileChooser(this@WebKitWebViewImpl, filePathCallback, fileChooserParams)
            }
        }
    }

    override fun setWebViewClient(client: WebViewClient?) {
        // A null client clears the stored reference and puts a plain platform client in place of
        // the adapter, so the earlier client receives no further events.
        if (null == client) {
            webView.webViewClient = android.webkit.WebViewClient()
            this.webViewClient = client
            return
        }
        // Every callback is forwarded with this object in place of the platform WebView. Handler,
        // error and detail objects are wrapped so the client only sees library types.
        webView.webViewClient = object : android.webkit.WebViewClient() {
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                return client.doUpdateVisitedHistory(this@WebKitWebViewImpl, url, isReload)
            }

            override fun onFormResubmission(view: WebView?, dontResend: Message, resend: Message?) {
                return client.onFormResubmission(this@WebKitWebViewImpl, dontResend, resend)
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                return client.onLoadResource(this@WebKitWebViewImpl, url)
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                client.onPageCommitVisible(this@WebKitWebViewImpl, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                return client.onPageFinished(this@WebKitWebViewImpl, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                return client.onPageStarted(this@WebKitWebViewImpl, url, favicon)
            }

            override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest) {
                client.onReceivedClientCertRequest(this@WebKitWebViewImpl, request)
            }

            // WebResourceError is wrapped, while the request is passed as the platform object.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
                return client.onReceivedError(this@WebKitWebViewImpl, request, WebResourceErrorWrapper(error))
            }

            override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler, host: String?, realm: String?) {
                return client.onReceivedHttpAuthRequest(this@WebKitWebViewImpl, HttpAuthHandlerWrapper(handler), host, realm)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                return client.onReceivedHttpError(this@WebKitWebViewImpl, request, errorResponse)
            }

            override fun onReceivedLoginRequest(view: WebView?, realm: String?, account: String?, args: String?) {
                return client.onReceivedLoginRequest(this@WebKitWebViewImpl, realm, account, args)
            }

            // The client decides through the wrapper whether to proceed or cancel. SslError itself
            // is passed unwrapped and may be null.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
                return client.onReceivedSslError(this@WebKitWebViewImpl, SslErrorHandlerWrapper(handler), error)
            }

            // The detail may be null and is wrapped as is. The boolean returned by the client goes
            // straight back to the platform.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                return client.onRenderProcessGone(this@WebKitWebViewImpl, RenderProcessGoneDetailWrapper(detail))
            }

            override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
                return client.onScaleChanged(this@WebKitWebViewImpl, oldScale, newScale)
            }

            override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
                return client.onTooManyRedirects(this@WebKitWebViewImpl, cancelMsg, continueMsg)
            }

            override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
                return client.onUnhandledKeyEvent(this@WebKitWebViewImpl, event)
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
                return client.shouldInterceptRequest(this@WebKitWebViewImpl, request)
            }

            override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
                return client.shouldOverrideKeyEvent(this@WebKitWebViewImpl, event)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                return client.shouldOverrideUrlLoading(this@WebKitWebViewImpl, request)
            }

            // Both the deprecated and the current overloads are forwarded, so the client receives
            // whichever form the platform invokes.
            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                client.onReceivedError(this@WebKitWebViewImpl, errorCode, description, failingUrl)
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                return client.shouldInterceptRequest(this@WebKitWebViewImpl, url)
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return client.shouldOverrideUrlLoading(this@WebKitWebViewImpl, url)
            }
        }
        // The reference is stored only after the adapter is installed, so getWebViewClient returns
        // the client whose adapter is active.
        this.webViewClient = client
    }

    override fun setWebViewShouldBeTouched(shouldBeTouched: Boolean) {
        webViewShouldBeTouched = shouldBeTouched
    }

    override fun stopLoading() {
        webView.stopLoading()
    }

    override fun zoomIn(): Boolean {
        return webView.zoomIn()
    }

    override fun zoomOut(): Boolean {
        return webView.zoomOut()
    }

    /**
     * Returns true when the touch's raw screen point falls inside any visible, non-empty
     * CoverComponent found under a registered hole view. For example, a cover spanning screen x
     * 100..300 and y 200..400 contains a down at raw (150.7, 250), since 150.7 truncates to 150.
     * It is called only from dispatchTouchEvent for ACTION_DOWN, where the event is non-null.
     */
    private fun hitTestInnerViews(ev: MotionEvent?): Boolean {
        for (innerView in supportHoleRenderViews) {
            for (childView in ViewHoleFinder.findChildViews(innerView, CoverComponent::class.java)) {
                // Hidden or zero-sized covers are skipped, so an empty or collapsed cover never
                // steals touches from the page.
                if (childView.visibility == View.VISIBLE && childView.width > 0 && childView.height > 0) {
                    val mapRect = ViewHoleFinder.getScreenRect(childView)
                    // Raw coordinates are used because the cover's rectangle is taken in screen
                    // space, not relative to the web view.
                    val x = ev?.rawX?.toInt().orZero()
                    val y = ev?.rawY?.toInt().orZero()
                    if (mapRect.contains(x, y)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Adapts the caller's ValueCallback<String> to the nullable form the platform web view
     * expects, passing each value, including null, straight through.
     */
    internal class SaveWebArchiveCallback<T>(private val callback: ValueCallback<String>) : ValueCallback<String?> {

        override fun onReceiveValue(value: String?) {
            callback.onReceiveValue(value)
        }

    }

    /**
     * Accepts a null listener and then drops download events instead of forwarding them.
     */
    internal class DownloadListenerWrapper(private val listener: DownloadListener?) : DownloadListener {

        override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
            listener?.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
        }

    }

    internal class PictureListenerWrapper(private val listener: WebView.PictureListener?) : WebView.PictureListener {

        override fun onNewPicture(view: WebView?, picture: Picture?) {
            // The listener always receives null in place of the web view, so only the picture
            // argument carries data.
            listener?.onNewPicture(null, picture)
        }

    }

    /**
     * Exposes the platform HttpAuthHandler through the library interface. Every call goes directly
     * to the wrapped handler.
     */
    internal class HttpAuthHandlerWrapper(private val handler: HttpAuthHandler) : com.syvonix.lib.applet.webview.HttpAuthHandler {

        override fun cancel() {
            handler.cancel()
        }

        override fun proceed(username: String, password: String) {
            handler.proceed(username, password)
        }

        override fun useHttpAuthUsernamePassword(): Boolean {
            return handler.useHttpAuthUsernamePassword()
        }

    }

    companion object {
        /**
         * The log tag for the warnings written when guarded calls are skipped on a destroyed web
         * view.
         */
        private const val TAG = "WebKitWebView"
    }
}
