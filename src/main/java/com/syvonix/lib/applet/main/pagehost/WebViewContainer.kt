package com.syvonix.lib.applet.main.pagehost

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.debug.AppletDebugResolver
import com.syvonix.lib.applet.service.ScriptInjector
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.CanvasSize
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import java.io.File
import java.io.FileNotFoundException
import java.util.HashMap

internal class WebViewContainer(
    activity: FinAppHomeActivity,
    private val appHost: AppHost,
    private val apiHost: ApiHost
) : AbstractPageHost(activity) {

    /**
     * Returned by getContainer; the web view is added here in refreshPage, and isPageActive checks
     * that membership.
     */
    private val rootView = FrameLayout(activity)

    private val webViewLazy = lazy {
        PageWebView(activity, appHost)
    }

    val webView by webViewLazy

    /**
     * callSync returns ApiHost's synchronous result straight to JS. emitTo dispatches
     * asynchronously and passes this bridge as the reply target. subscribe hands results back to
     * the page through ServiceJSBridge.invokeCallbackHandler.
     */
    private val jsBridge = object : AbstractJSBridge() {

        private val tag = "WebViewContainer"

        override fun callSync(apiName: String?, params: String?): String? {
            return apiHost.invokeSync(Event(apiName, params))
        }

        override fun emitTo(event: String?, params: String, appServicePageId: String) {
            apiHost.invokeAsync(Event(event, params, appServicePageId), this)
        }

        override fun subscribe(callbackId: String?, params: String?) {
            // Both values are spliced in as raw text, so params must already be a JS expression
            // such as JSON. A null callbackId becomes the literal text null.
            webView.executeJavaScript(
                "javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,$params)", null
            )
        }

        override fun reply(bridgeName: String?, messageBody: String?, appPageId: String?) {
            // Only the game service ready event leads to a call on the controller; any other
            // bridge name is ignored.
            when (bridgeName) {
                "custom_event_gameServiceReady" -> {
                    controller.onGameServiceReady()
                }
                "custom_event_gameConfigUpdate" -> {

                }
            }
        }

        override fun getBridgeTag(): String {
            return tag
        }

    }

    /**
     * Registered in refreshPage, so the web view pauses, resumes and is destroyed along with the
     * activity.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onPause() {
            webView.onPause()
        }

        override fun onResume() {
            webView.onResume()
        }

        override fun onDestroy() {
            webView.destroy()
            super.onDestroy()
        }
    }

    /**
     * Reading webView here creates the web view if it does not exist yet, even when the answer is
     * false.
     */
    override fun isPageActive(): Boolean = getContainer().indexOfChild(webView) >= 0

    override fun getContainer(): ViewGroup {
        return rootView
    }

    override fun executeJavaScript(script: String, callback: ValueCallback<String>?) {
        webView.executeJavaScript(script, callback)
    }

    override fun refreshPage() {
        // Once the view is attached, further calls change nothing, so the observer is not added
        // twice and the frame is not reloaded.
        if (isPageActive()) {
            return
        }

        setupWebView()

        activity.lifecycle.addObserver(lifecycleObserver)

        val appConfig = appHost.appConfig
        val appFilePath = appConfig.getMiniAppSourcePath(activity)
        // Uses script/game-frame.html from the app when it is a regular file, decoded as UTF-8.
        // Otherwise it reads game-frame.html from the framework unzip directory, and readText
        // throws if that file is missing too.
        val gameFrameFile =
            FileUtils.getFile(appHost, "script/game-frame.html").takeIf { it.isFile }?.readBytes()
                ?.let {
                    String(it, Charsets.UTF_8)
                } ?: File(ActivityUtils.getFrameworkUnzipDir(activity, appConfig.finAppletStoreName, appConfig.frameworkVersion), "game-frame.html").readText()

        // The trailing separator makes relative URLs in the frame resolve inside the app source
        // directory, for example "/x/app" becomes "/x/app/".
        val baseUrl = File(appFilePath).absolutePath + File.separator

        val script = ScriptInjector.buildHostInfo(appHost)

        // The menu button's rect waits for AppHost's launch container (main/AppLaunchParams, in no file): none is given.
        val code = ScriptInjector.injectIntoHtml(activity, gameFrameFile, false, null, appHost.finAppConfig.pageCountLimit, AppletDebugResolver.isAppletDebugEnabled(activity, appHost.finAppConfig, appHost.finAppInfo), appHost.finContext.startParams, appConfig, null, script, null, null)

        // The HTML is loaded before the view is attached; onPageFinished later reports the URL to
        // AppHost.
        webView.loadDataWithBaseURL(baseUrl, code, "text/html", "UTF-8", null)
        getContainer().addView(webView)
    }

    override fun reloadPage() {
        // This is true only when game.json exists, parses, and the controller's applyGameConfig
        // returns true.
        if (loadGameConfig()) {
            // game.js is injected once the screen size has stopped changing
            val configuration = activity.resources.configuration
            // Snapshot of the screen size in dp, which ScreenSizeListener compares against after
            // each layout pass.
            val size = CanvasSize(configuration.screenWidthDp, configuration.screenHeightDp)
            val listener = ScreenSizeListener(size)
            getContainer().addOnLayoutChangeListener(listener)
            // If no layout change arrives within 200 ms, the listener's delayed task injects
            // game.js and unregisters the listener.
            MainThreadHandler.getHandler().postDelayed(listener.getDelayedTask(), 200)
        } else {
            injectGameJs()
        }
    }

    /**
     * The callback gets the app avatar bitmap, or null when there is no avatar URL or loading
     * fails.
     */
    override fun showLoading(show: Boolean, callback: (Bitmap?) -> Unit) {
        val iconUrl = appHost.finAppInfo.appAvatar
        if (!iconUrl.isNullOrEmpty()) {
            ImageLoader.get(activity).load(
                iconUrl,
                object : BitmapCallback {
                    override fun onLoadSuccess(bitmap: Bitmap) {
                        callback(bitmap)
                    }

                    override fun onLoadFailure() {
                        callback(null)
                    }
                })
        } else {
            callback(null)
        }
    }

    private fun setupWebView() {
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.setScrollBarEnabled(false, false)
        // JavaScript is on, while scripts loaded from file URLs are denied access to other file or
        // cross-origin content.
        webView.settings?.let {
            it.allowFileAccessFromFileURLs = false
            it.allowUniversalAccessFromFileURLs = false
            it.javaScriptEnabled = true
        }

        // The bridge is attached here, before the client is set and before refreshPage loads any
        // HTML.
        webView.setJSBridge(appHost, jsBridge)

        webView.webViewClient = object : WebViewClient() {

            // Opens an existing regular file as a response, with its MIME type from FileUtils,
            // UTF-8 encoding, headers allowing any origin, and no caching. It returns null when
            // the file is missing or cannot be opened.
            private fun getResource(file: File): WebResourceResponse? {
                return if (file.exists() && file.isFile) {
                    try {
                        val result = WebResourceResponse(
                            FileUtils.getMimeType(file),
                            "UTF-8",
                            file.inputStream()
                        )
                        val headers = HashMap<String, String>()
                        headers["Access-Control-Allow-Origin"] = "*"
                        headers["Access-Control-Allow-Headers"] = "Content-Type"
                        headers["Cache-Control"] = "no-store, no-cache"
                        result.setResponseHeaders(headers)
                        result
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        null
                    }
                } else {
                    FLog.e("WebViewContainer", "file is not exists:${file.absolutePath}")
                    null
                }
            }

            override fun onPageFinished(view: IWebView, url: String?) {
                super.onPageFinished(view, url)
                // A null URL is reported as an empty string.
                appHost.onPageReady(url.orEmpty())
            }

            override fun shouldInterceptRequest(
                view: IWebView,
                url: String?
            ): WebResourceResponse? {
                val resource = FinFileResourceUtil.getFinFileResource(appHost, url)
                if (resource != null) {
                    return resource
                }
                val appConfig = appHost.appConfig
                return if (url != null && url.startsWith("finfile://")) {
                    getResource(File(appConfig.getLocalFileAbsolutePath(activity, url)))
                } else if (url != null) {
                    // The stream-loaded framework waits, commented, as in WebViewEngine, for
                    // FileUtils' stream-load readers (in no file).
                    // val frameworkDir = appConfig.getFrameworkDir(activity).absolutePath
                    val appFilePath = appConfig.getMiniAppSourcePath(activity)
                    // val silentLoad = FileUtils.isStreamLoad(appHost.finAppInfo, activity)
                    when {
                        // url.contains(frameworkDir) && silentLoad -> {
                        //     val file = appConfig.getStreamLoadFrameworkFile(activity)
                        //     if (file.exists() && file.length() > 0) {
                        //         FileUtils.getStreamLoadFrameworkResource(activity, url, appConfig)
                        //     } else {
                        //         super.shouldInterceptRequest(view, url)
                        //     }
                        // }
                        url.contains(appFilePath) && FtpkgFileManager.isEnabled(appHost.appId) -> {
                            // For example, "/x/app/img/a.png" with app path "/x/app" asks
                            // FileUtils for "/img/a.png".
                            getResource(FileUtils.getFile(appHost, url.substringAfter(appFilePath)))
                        }
                        else -> {
                            super.shouldInterceptRequest(view, url)
                            super.shouldInterceptRequest(view, url)
                        }
                    }
                } else {
                    super.shouldInterceptRequest(view, url)
                }
            }
        }
    }

    private fun injectGameJs() {
        // When Ftpkg is enabled for the app, game.js is extracted first so that the pending file
        // can exist on disk.
        if (FtpkgFileManager.isEnabled(appHost.appId)) {
            FileUtils.extractFile(appHost, "game.js")
        }
        val gameJsFile = appHost.appConfig.getMiniAppSourcePendingFile(activity, "game.js")
        if (gameJsFile.exists()) {
            val path = gameJsFile.absolutePath
            // Relies on window.injectHtml defined by the loaded game frame. The script tag points
            // at the file's absolute path.
            webView.executeJavaScript(
                "javascript:window.injectHtml(document.body,{content:'<script charset=\"utf-8\" src=\"${path}\"></script>'})", null
            )
            // The controller is told only when game.js was found and injected.
            controller.onGameJsInjected()
        } else {
            FLog.d("WebViewContainer", "injectGameJsWithHtml onSuccess gameJsFile not found")
        }
    }

    /**
     * Returns false when game.json is missing, fails to parse, or is rejected by applyGameConfig.
     */
    private fun loadGameConfig(): Boolean {
        if (FtpkgFileManager.isEnabled(appHost.appId)) {
            FileUtils.extractFile(appHost, "game.json")
        }
        val gameJsonFile = appHost.appConfig.getMiniAppSourcePendingFile(activity, "game.json")
        return if (gameJsonFile.exists()) {
            val result = gameJsonFile.readText()
            val gameConfig = try {
                gSon.fromJson(result, GameConfig::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                // This return leaves loadGameConfig itself, not just the try expression.
                return false
            }
            controller.applyGameConfig(gameConfig)
        } else {
            false
        }
    }

    /**
     * Each layout change compares the current screen dp size with the snapshot. If it changed, for
     * example from 360x640 to 640x360 on rotation, game.js is injected at once and the listener is
     * removed. If it did not change, the check is pushed back 100 ms, so injection waits for a
     * quiet layout. Either path cancels or consumes the pending task, so each listener injects
     * game.js once.
     */
    private inner class ScreenSizeListener(private val size: CanvasSize) :
        View.OnLayoutChangeListener {

        private val delayedTask = LayoutCheckRunnable()

        fun getDelayedTask(): Runnable {
            return delayedTask
        }

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            val configuration = activity.resources.configuration
            val newSize = CanvasSize(configuration.screenWidthDp, configuration.screenHeightDp)
            if (newSize != size) {
                getContainer().removeOnLayoutChangeListener(this)
                MainThreadHandler.getHandler().removeCallbacks(delayedTask)
                injectGameJs()
            } else {
                MainThreadHandler.getHandler().removeCallbacks(delayedTask)
                MainThreadHandler.getHandler().postDelayed(delayedTask, 100)
            }
        }

        /**
         * Runs only after layout has been quiet long enough; it injects game.js and then
         * unregisters the enclosing listener.
         */
        private inner class LayoutCheckRunnable : Runnable {
            override fun run() {
                injectGameJs()
                getContainer().removeOnLayoutChangeListener(this@ScreenSizeListener)
            }
        }

    }

}

/** While the game keyboard holds it (true), the game's web view takes no focus: the keyboard's bar keeps it. */
internal var PageWebView.holdKeyboard: Boolean?
    get() = (descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS).takeIf { it }
    set(value) {
        // False and null both restore FOCUS_AFTER_DESCENDANTS, while the getter reports only true
        // or null, never false.
        descendantFocusability = if (value == true) ViewGroup.FOCUS_BLOCK_DESCENDANTS else ViewGroup.FOCUS_AFTER_DESCENDANTS
    }
