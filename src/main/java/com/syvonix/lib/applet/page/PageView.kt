/*
 * A base page view built around a PageCore that handles the page's web view, toast, refresh layout
 * and HTML web layer. pageCore, pageLayout, coverLayout and webLayout are lateinit, so they must
 * be assigned before any member that reads them runs. Routing calls such as navigateTo and
 * redirectTo go through loadUrl, which stores the url and lets loadPage apply the app config's
 * background colour and text style before the core loads the content. Bridge events and
 * invokePageApi names act on the toast, pull-down refresh and background. When VConsoleManager
 * reports the console available, its view is moved into pageLayout and hidden or resumed as the
 * HTML web layer opens and closes.
 */
package com.syvonix.lib.applet.page

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiRegistry
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.BitmapUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.widget.layout.BaseLayout

import org.json.JSONException
import org.json.JSONObject

abstract class PageView(
    context: Context,
    val host: Host,
    open var url: String,
    protected val api: ApiRegistry,
    val service: AppServiceView
) : BaseLayout(context), PageCore.PageCoreListener {

    /**
     * customTitle, webViewId, htmlWebViewUrl and most methods read this, so touching them before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var pageCore: PageCore

    /**
     * Set true by onShow and false by onHide, just before the core is resumed or paused.
     */
    protected var visible = false
    /** The title set at run time (setNavigationBarTitle): the page core's. */
    protected var customTitle: String?
        get() = pageCore.navigationBarTitle
        set(value) {
            pageCore.navigationBarTitle = value
        }

    internal var referrer: PageReferrerInfo? = null

    /**
     * Both are read from host once, at construction, and are not refreshed afterwards.
     */
    val finAppConfig = host.finAppConfig
    val appConfig = host.appConfig

    lateinit var pageLayout: ViewGroup
    lateinit var coverLayout: ViewGroup
    lateinit var webLayout: ViewGroup

    /**
     * Evaluated once at construction; when false, every console step here (bridge events,
     * attachToPageLayout, setWebViewLayer) is skipped.
     */
    protected val reparentEnabled = VConsoleManager.isAvailable(context, host)

    val htmlWebViewUrl: String?
        get() = pageCore.htmlWebViewUrl

    val pageViewUserAgent: String?
        get() = pageCore.currentPageUserAgent

    /**
     * Falls back to 0 through getViewIdOf when the core's page web view is null.
     */
    val webViewId: Int
        get() = getViewIdOf(pageCore.pageWebView)

    override fun onBridgeEvent(
        core: PageCore,
        event: String?,
        params: String?,
        data: String?
    ) {
        // The console is hidden or resumed only while it is parented by this page's pageLayout.
        // The refresh events are filtered by the "webviewIds" in params, and any other event is
        // ignored.
        when (event) {
            "insertHTMLWebView" -> {
                if (reparentEnabled) {
                    host.getVConsoleManager().apply {
                        if (getVConsoleView().parent == pageLayout) {
                            hideView()
                        }
                    }
                }
            }
            "removeHTMLWebView" -> {
                if (reparentEnabled) {
                    host.getVConsoleManager().apply {
                        if (getVConsoleView().parent == pageLayout) {
                            onResume()
                        }
                    }
                }
            }
            "enablePullDownRefresh" -> {
                enablePullDownRefreshFor(params)
            }
            "disablePullDownRefresh" -> {
                disablePullDownRefreshFor(params)
            }
            else -> Unit
        }
    }

    override fun onAfterBridgeEvent(
        core: PageCore,
        event: String?,
        params: String?,
        data: String?
    ) {
    }

    /**
     * Sends at most once, because it returns on the first match. For example, views [3, 5, 5] with
     * a page view id of 5 produce one send, while null or empty views send nothing.
     */
    fun callOnViews(event: String, params: String, views: IntArray?) {
        if (views == null || views.isEmpty()) {
            return
        }
        pageCore.pageWebView.viewId.let { viewId ->
            for (id in views) {
                if (id == viewId) {
                    pageCore.sendToWebJSBridge(event, params)
                    return
                }
            }
        }
    }

    /**
     * The log line runs first. An empty url then returns without changing url or loading anything.
     */
    fun loadUrl(url: String, openType: String) {
        FLog.d(TAG, "loadUrl($url, $openType) view@$webViewId")
        if (TextUtils.isEmpty(url)) {
            return
        }
        this.url = url
        loadPage(url, openType)
    }

    open fun redirectTo(url: String) {
        FLog.d(TAG, "Page route onRedirectTo view@$webViewId, url:$url")
        loadUrl(url, "redirectTo")
    }

    open fun navigateTo(url: String) {
        FLog.d(TAG, "Page route onNavigateTo view@$webViewId, url:$url")
        loadUrl(url, "navigateTo")
    }

    fun isHtmlWebLayoutVisible(): Boolean {
        return pageCore.htmlWebLayout.isShowing()
    }

    fun isHtmlLayoutLoaded(): Boolean {
        return pageCore.htmlWebLayout.isLoaded()
    }

    fun isPageLoaded(): Boolean {
        return pageCore.isDomContentLoaded()
    }

    // open fun isPageActive(): Boolean {
        // return pageCore.handleBackPressed()
    // }

    /** What the page asks before navigateBack leaves it (enableAlertBeforeUnload); null: nothing. */
    var alertMessage: String? = null
        private set

    fun enableAlert(message: String) {
        alertMessage = message
    }

    fun disableAlert() {
        alertMessage = null
    }

    /**
     * Does nothing while the core has no onAppRouteEvent. Otherwise the open type is set before
     * onDomContentLoaded is replayed, so the core sees "navigateBack" and no new content is
     * loaded.
     */
    open fun navigateBack() {
        FLog.d(TAG, "Page route onNavigateBack view@$webViewId")
        if (pageCore.onAppRouteEvent != null) {
            pageCore.setOpenType("navigateBack")
            pageCore.onDomContentLoaded()
        }
    }

    open fun onShow() {
        visible = true
        pageCore.onResume()
    }

    open fun onHide() {
        visible = false

        pageCore.onPause()
    }

    fun release() {
        pageCore.destroy()
    }

    // fun isPageLoading(): Boolean {
        // return pageCore.consumeBackPress()
    // }

    fun goBackHtmlWebView(): Boolean {
        return pageCore.goBackHtmlWebView()
    }

    /**
     * Returns true whenever the config enables refresh for url, even when no refresh starts.
     * Inside run, isEnabled belongs to pageCore (it) while isRefreshing belongs to
     * finRefreshLayout (the receiver), so a refresh starts only if the core is enabled and the
     * layout is idle.
     */
    fun startPullDownRefresh(): Boolean {
        if (appConfig.isEnablePullDownRefresh(url)) {//必须设置enable才可以下拉
            pageCore.finRefreshLayout.run {
                val canStartRefresh = pageCore.let {
                    it.isEnabled && !isRefreshing
                }
                if (canStartRefresh) {
                    this.startRefresh(true)
                }
            }
            return true
        } else {
            return false
        }
    }

    /**
     * The colour and text style are applied before loadContent, so the background is set before
     * the content loads.
     */
    open fun loadPage(url: String, openType: String) {
        appConfig.getBackgroundColor(context, url).let {
            setBackground(it)
        }
        appConfig.getBackgroundTextStyle(context, url).let {
            setBackgroundTextStyle(it)
        }
        pageCore.loadContent(openType)
    }

    /**
     * A run-time title set through customTitle takes precedence over the config's title for the
     * given url.
     */
    fun getNavigationBarTitle(url: String?): String {
        return customTitle ?: appConfig.getNavigationBarTitleText(url)
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FLog.d(TAG, "view@$webViewId onAttachedToWindow")
    }

    /**
     * The safe cast skips the call if no InputMethodManager is returned. The soft keyboard is
     * hidden using this view's window token.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FLog.d(TAG, "view@$webViewId onDetachedFromWindow")
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Does nothing if the console already sits in pageLayout. Otherwise it applies visibility,
     * detaches the view from its old parent, sets the mode from the user agent when one is given,
     * and adds the view to pageLayout filling it. The view is placed below navigationBar unless
     * the host is a component.
     */
    fun attachToPageLayout(currentPageUserAgent: String?) {
        if (reparentEnabled) {
            val consoleManager = host.getVConsoleManager()
            val consoleView = consoleManager.getVConsoleView()
            val viewParent = consoleView.parent

            if (viewParent != pageLayout) {
                applyConsoleVisibility(consoleManager)

                if (viewParent != null) {
                    (viewParent as ViewGroup).removeView(consoleView)
                }

                if (currentPageUserAgent != null) {
                    consoleManager.setMode(currentPageUserAgent)
                }

                val layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                if (!host.isComponent()) {
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.navigationBar)
                }
                pageLayout.addView(consoleView, layoutParams)
            }
        }
    }

    /**
     * The console stays hidden while the HTML web layer covers the page and is resumed otherwise.
     */
    fun applyConsoleVisibility(manager: VConsoleManager) {
        if (pageCore.isHtmlWebLayerVisible()) {
            manager.hideView()
        } else {
            manager.onResume()
        }
    }

    /**
     * Same matching as callOnViews, but the event goes to the page JS bridge rather than the web
     * JS bridge.
     */
    open fun invokeOnViews(event: String, params: String, views: IntArray?) {
        if (views == null || views.isEmpty()) {
            return
        }
        pageCore.pageWebView.viewId.let { viewId ->
            for (id in views) {
                if (id == viewId) {
                    pageCore.sendToPageJSBridge(event, params)
                    return
                }
            }
        }
    }

    /**
     * Always returns true; stopRefresh is called only while a refresh is running.
     */
    fun stopPullDownRefresh(): Boolean {
        pageCore.finRefreshLayout.run {
            if (isRefreshing) {
                stopRefresh()
            }
        }
        return true
    }

    /**
     * Any exception from the core or header is logged and swallowed. The refresh header is
     * coloured only when it is a View.
     */
    fun setBackground(color: Int) {
        try {
            pageCore.setBackgroundColor(color)
            pageCore.finRefreshLayout.getHeader()?.let {
                if (it is View) {
                    it.setBackgroundColor(color)
                }
            }
        } catch (e: Exception) {
            FLog.e(TAG, null, e)
        }
    }

    // fun applyLayerVisibility(visible: Boolean, callbackId: String?): Boolean {
        // pageCore.showToast(visible, callbackId)
        // return true
    // }

    // fun evaluateScript(script: String, callbackId: String?): Boolean {
        // pageCore.hideToast(script, callbackId)
        // return true
    // }

    fun setBackgroundTextStyle(style: String) {
        // Only a DefaultRefreshHeader is restyled. Color.parseColor is not guarded here, so a
        // malformed style throws. The spinner gets the light colour pair only for an exact
        // "#99ffffff" match, and any other string, such as "#cc888888", gets the grey pair.
        val header = pageCore.finRefreshLayout.getHeader()
        if (header is DefaultRefreshHeader) {
            header.textView.setTextColor(Color.parseColor(style))
            val chrysanthemumView = header.chrysanthemumView
            if (TextUtils.equals(style, "#99ffffff")) {
                chrysanthemumView.setColors(Color.parseColor("#1affffff"), Color.parseColor("#99ffffff"))
            } else {
                chrysanthemumView.setColors(Color.parseColor("#1a888888"), Color.parseColor("#cc888888"))
            }
        }
    }

    /** Hides the toast when a toast's duration is over. */
    private val hideToastTask = Runnable { pageCore.toastView.hide() }

    /**
     * A page-UI name of the service layer (PageStack) done on this page: the toast and loading
     * toast, pull-down refresh, the background's colour and text style. False when it failed (or
     * this page does not take the name).
     */
    open fun invokePageApi(event: String, params: JSONObject): Boolean {
        val toast = pageCore.toastView
        when (event) {
            "showToast", "showLoading" -> {
                // Cancelling the pending hide first stops an earlier toast's timer from closing
                // the new one. For example, showToast at 0 ms with the default duration, then
                // showLoading at 1000 ms, would otherwise lose the loading toast at 1500 ms.
                toast.removeCallbacks(hideToastTask)
                toast.show(params.optBoolean("mask"), params.toString())
                // A toast goes after its duration (1.5 s unless given); a loading toast stays until hidden.
                if (event == "showToast") toast.postDelayed(hideToastTask, params.optLong("duration", 1500L))
            }
            "hideToast", "hideLoading" -> {
                toast.removeCallbacks(hideToastTask)
                toast.hide()
            }
            "startPullDownRefresh" -> return startPullDownRefresh()
            "stopPullDownRefresh" -> return stopPullDownRefresh()
            "setBackgroundColor" -> {
                // Both an empty and an unparseable colour return false before setBackground is
                // reached, so the background stays unchanged.
                val color = params.optString("backgroundColor").ifEmpty { return false }
                setBackground(try { Color.parseColor(color) } catch (e: IllegalArgumentException) { return false })
            }
            "setBackgroundTextStyle" -> when (params.optString("textStyle")) {
                // The app config's colours of the two styles (AppConfig.getBackgroundTextStyle).
                "light" -> setBackgroundTextStyle("#99ffffff")
                "dark" -> setBackgroundTextStyle("#cc888888")
                else -> return false
            }
            else -> return false
        }
        return true
    }

    /**
     * GONE rather than INVISIBLE, so a hidden cover takes no layout space.
     */
    fun setCoverVisibility(visible: Boolean) {
        coverLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Goes through refreshCore, which calls the core's disablePullDownRefresh.
     */
    private fun disablePullDownRefreshFor(params: String?) {
        invokeIfForWebView(params) {
            refreshCore()
        }
    }

    private fun enablePullDownRefreshFor(params: String?) {
        invokeIfForWebView(params) {
            pageCore.enablePullDownRefreshIfNeeded()
        }
    }

    /**
     * Runs [callback] when [params] lists this page's web view id in "webviewIds",
     * or when it names no web view at all.
     */
    private fun invokeIfForWebView(params: String?, callback: () -> Unit) {
        // Null or empty params mean the event applies to the whole page.
        if (TextUtils.isEmpty(params)) {
            callback()
            return
        }

        try {
            JSONObject(params).let { jsonObject ->
                jsonObject.optJSONArray("webviewIds")?.let { jsonArray ->
                    val size = jsonArray.length()
                    if (size < 1) {//一个webviewIds都没写，则回调全页面
                        callback()
                        return
                    }
                    // The loop keeps going after a match, so an id listed twice runs callback
                    // twice. Entries that are not ints are read as -1.
                    for (i in 0 until size) {
                        val viewId = jsonArray.optInt(i, -1)
                        if (viewId == webViewId) {
                            callback()
                        }
                    }
                    return
                }
            }
        } catch (e: JSONException) {
            // A parse failure falls through to the unconditional callback below.
            e.printStackTrace()
        }
        //针对webviewIds为null  或者 webviewIds格式异常 || params json格式错误
        callback()
    }

    companion object {
        private const val TAG = "Page"
    }

    private fun getViewIdOf(view: FinWebView?): Int {
        return view?.viewId ?: 0
    }

    private fun refreshCore() {
        pageCore.disablePullDownRefresh()
    }

    /**
     * Captures the HTML web layout's view while that layer is visible, and the page web view
     * otherwise.
     */
    fun captureScreenshot(fullScreen: Boolean): Bitmap? {
        val webView = if (pageCore.isHtmlWebLayerVisible()) {
            pageCore.htmlWebLayout.webView
        } else {
            pageCore.pageWebView
        }
        return BitmapUtils.captureBitmap(webView, fullScreen)
    }

    /**
     * Activity results are forwarded only to the HTML web layout.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pageCore.htmlWebLayout.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The layer value is passed on only while the console is parented by this page's pageLayout.
     */
    open fun setWebViewLayer(layer: Int) {
        if (reparentEnabled) {
            host.getVConsoleManager().apply {
                if (getVConsoleView().parent == pageLayout) {
                    updateOrientation(layer)
                }
            }
        }
    }

    /**
     * 在WebView上回到Y轴的某一块区域进行展示
     *
     * @param scrollTop       Y轴坐标
     * @param duration        过渡时间
     * @param callbackId      回传ID
     */
    fun scrollPageTo(scrollTop: Int, duration: Int, callbackId: String) {
        // Animates the inner view's scrollY from its current value to scrollTop over duration
        // milliseconds. pageCore.scrollTo(callbackId) is called right after start, not when the
        // animation ends.
        val animator = ObjectAnimator.ofInt(
            pageCore.pageWebView.innerView, "scrollY", scrollTop
        )
        animator.duration = duration.toLong()
        animator.start()

        pageCore.scrollTo(callbackId)
    }


}
