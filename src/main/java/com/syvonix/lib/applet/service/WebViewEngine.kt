/*
 * Runs an applet's service layer inside a hidden WebView and feeds it the applet's package
 * scripts. initialize writes and loads service.html with injected scripts. resume installs the JS
 * bridge, the Chrome and WebView clients (console logging, title pinning, resource interception)
 * and adds the view to the container. loadPackages and injectPackages read each package's config
 * JSON, turn its listed files into script tags and send them to window.injectHtml under a fresh
 * UUID callback id. Completion comes back either through the executeJavaScript result or through
 * the "injectHtmlCallback" event routed by emitTo, and both paths update packageManager's load
 * flags and resolve records in the two callback maps.
 */
package com.syvonix.lib.applet.service

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.debug.AppletDebugResolver
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.toList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.packagemanager.AppletPackageManager
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebChromeClient
import com.syvonix.lib.applet.webview.WebViewClient
import java.io.File
import java.util.UUID
import org.json.JSONObject

class WebViewEngine(appServiceView: AppServiceView) : AbsJSEngine(appServiceView), IJSEngine {

    override fun getBridgeTag(): String = "WebViewEngine"

    /**
     * Built on first use, so appServiceView.context must be non-null by then or the !! throws. It
     * stays GONE because it only runs scripts and never shows the page.
     */
    private val serviceWebView: ServiceWebView by lazy {
        ServiceWebView(appServiceView.context!!, finAppConfig, finAppInfo).apply {
            visibility = View.GONE
        }
    }

    /**
     * Minimal empty page that onEventServiceStart writes over service.html before each initialize
     * load.
     */
    private val serviceHtmlContent: String by lazy {
        "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n</head>\n<body>\n</body>\n</html>"
    }

    // service.html中的window.injectHtml回调
    private val injectHtmlRecords: HashMap<String, ServiceInjectPackageJSRecord> by lazy { hashMapOf<String, ServiceInjectPackageJSRecord>() }

    //等待注入所有framework下面的packageJs完成回调
    private val pendingInjectPackageJsRecords: HashMap<String, ServiceInjectPackageJSRecord> by lazy { hashMapOf<String, ServiceInjectPackageJSRecord>() }

    /**
     * Every script the engine runs goes to the single serviceWebView.
     */
    override fun executeJavaScript(value: String, callback: ValueCallback<String>?) {
        serviceWebView.executeJavaScript(value, callback)
    }

    /**
     * Reads a script by path relative to the applet's source folder. When ftpkg is enabled for the
     * app, the bytes come from the package archive and are decoded as UTF-8, and a null read
     * yields null. Otherwise a missing file returns null and an existing one is read as text.
     */
    override fun evaluate(script: String): String? {
        val rootDirPath = appConfig.getMiniAppSourcePath(activity!!)
        return if (FtpkgFileManager.isEnabled(appConfig.appId)) {
            FileUtils.readFtpkgFile(host, script, rootDirPath)?.toString(Charsets.UTF_8)
        } else {
            val file = File(rootDirPath, script)
            if (!file.exists()) {
                return null
            }
            file.readText()
        }
    }

    override fun resume() {
        // Remote-debug applets start the dev tools with the debug channel and url, both of which
        // may be null when debugInfo is absent.
        if (finAppInfo.appType == "remoteDebug") {
            val debugInfo = finAppInfo.debugInfo
            RemoteDebugManager.startDevTools(
                activity!!, host, debugInfo?.channelId, debugInfo?.url
            )
        }
        // Computed once here and captured by the clients below, so a later change of appType does
        // not affect them.
        val isRemoteDebug = host.finAppInfo.appType == "remoteDebug"
        if (isRemoteDebug) {
            // Sets the page title to "webview:<viewId>", for example "webview:3" when viewId is 3.
            serviceWebView.executeJavaScript("document.title = '${pageTitle()}'", null)
        }
        serviceWebView.setJSBridge(host, this)
        serviceWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val messageLevel = consoleMessage.messageLevel()
                // Only ERROR-level console messages are logged. The default handling still runs
                // for every level.
                if (messageLevel == ConsoleMessage.MessageLevel.ERROR) {
                    FLog.d(
                        TAG,
                        "onConsoleMessage ${consoleMessage.lineNumber()}, $messageLevel, ${consoleMessage.message()}, ${consoleMessage.sourceId()}"
                    )
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onProgressChanged(view: IWebView, newProgress: Int) {
                FLog.d(TAG, "onProgressChanged $newProgress")
            }

            override fun onReceivedTitle(view: IWebView, title: String?) {
                // Any title the page sets is overwritten again with pageTitle(), so under remote
                // debug the title stays "webview:<viewId>".
                if (isRemoteDebug) {
                    val currentTitle = pageTitle()
                    if (title != currentTitle) {
                        view.executeJavaScript("document.title = '$currentTitle'", null)
                    }
                }
            }
        })
        serviceWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: IWebView, url: String?) {
                // Package scripts are pushed after each page load only when preload is enabled and
                // the applet is not a game.
                if (isFrameworkLoaded() && !finAppInfo.isGame) {
                    injectPackageJss()
                }
            }

            override fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? {
                FLog.d(TAG, "shouldInterceptRequest $url")
                // Lookup order: FinFileResourceUtil first. Then, for URLs inside the applet source
                // folder with ftpkg enabled, the archive is used. Otherwise the WebView loads the
                // request itself.
                val webResourceResponse = FinFileResourceUtil.getFinFileResource(host, url)
                if (webResourceResponse != null) {
                    return webResourceResponse
                }
                if (url != null) {
                    val miniAppSourceDir = appConfig.getMiniAppSourcePath(activity!!)
                    // The stream-loaded framework waits, commented: nothing in the code writes a
                    // stream-load framework file, or tells when stream loading is on.
                    // val frameworkDir = appConfig.getFrameworkDir(activity).absolutePath
                    // val streamLoadJsContent = FileUtils.isStreamLoadEnabled(finAppInfo, activity)
                    // // Framework files other than service.html come from the stream-load file only
                    // // when it exists and is not empty. Otherwise the default loading applies.
                    // if (url.contains(frameworkDir) && !url.endsWith("service.html") && streamLoadJsContent) {
                    //     val streamLoadFrameworkFile = appConfig.getStreamLoadFrameworkFile(activity)
                    //     if (streamLoadFrameworkFile.exists() && streamLoadFrameworkFile.length() > 0) {
                    //         return FileUtils.getStreamLoadFrameworkResource(activity, url, appConfig)
                    //     }
                    //     return super.shouldInterceptRequest(view, url)
                    // } else
                    if (url.contains(miniAppSourceDir) && FtpkgFileManager.isEnabled(appConfig.appId)) {
                        return FileUtils.getFtpkgResource(host, url, appConfig)
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }
        })
        // Adds the hidden WebView at full size. Calling resume twice would add the same view
        // again.
        appServiceView.addView(serviceWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun pause() {
        // Reloads service.html from the applet's source folder, not the framework unzip folder
        // used by initialize, after the same script injection. The base URL ends with a separator
        // so relative script paths resolve inside that folder.
        val serviceHtmlFile = File(appConfig.getMiniAppSourcePath(activity!!), "service.html")
        val html = serviceHtmlFile.readText()
        val newHtml = onGameConfigUpdate(html)
        val file = "file://" + serviceHtmlFile.parentFile!!.absolutePath + File.separator
        serviceWebView.loadDataWithBaseURL(file, newHtml, "text/html", "UTF-8", null)
    }

    override fun destroy() {
        serviceWebView.destroy()
    }

    override fun emitTo(event: String?, param: String, webViewIds: String) {
        // Replies from window.injectHtml arrive on this event and are handled here instead of by
        // the base class.
        if (event != null && event == "injectHtmlCallback") {
            onInjectHtmlCallback(param)
        } else {
            super<AbsJSEngine>.emitTo(event, param, webViewIds)
        }
    }

    /**
     * Resolves callback with null once every listed script is loaded, or once the injection
     * finishes. Example: two packages whose configs list ["a.js"] and ["appservice.app.js"] give
     * ["a.js", <that package's app-service name>]. If a.js is already completed, only the second
     * is injected.
     */
    override fun loadPackages(packages: List<Package>, callback: ValueCallback<String>) {
        // The packages' folder: they are unzipped into the applet's source folder.
        val rootDir = packageManager.getFrameworkDir()
        val filePath = "file://" + rootDir.absolutePath
        //是否延时加载
        val isLazyLoading = finAppInfo.packageConfig?.isLazyLoading == true
        // Lazy-loading applets list their files under "lazyCodes", others under "links".
        val lazyLoadingHtmlKey = if (isLazyLoading) "lazyCodes" else "links"
        val allPackageJss: List<String> =
            packages.map { pkg ->
                try {
                    // With ftpkg, every package uses the default config name read from its own
                    // package directory. Without it, each package has its own config file in the
                    // framework folder.
                    val packageJsName =
                        if (FtpkgFileManager.isEnabled(appConfig.appId)) {
                            AppletPackageManager.getDefaultSubPackageConfigName()
                        } else {
                            AppletPackageManager.getSubPackageConfigName(pkg)
                        }
                    val packageJsContent =
                        if (FtpkgFileManager.isEnabled(appConfig.appId)) {
                            val currentPackageDir = ActivityUtils.getPackageDir(activity!!, host.finStoreConfig.storeName, finAppInfo.frameworkVersion, finAppInfo.appId, pkg.name).absolutePath
                            val ftpkgFile = FtpkgFileManager.openFtpkg(currentPackageDir)
                            FtpkgFileManager.readFile(ftpkgFile, packageJsName).toString(Charsets.UTF_8)
                        } else {
                            val packageJsFile = File("$rootDir/$packageJsName")
                            packageJsFile.readText()
                        }
                    val jsonObject = JSONObject(packageJsContent)
                    val packageJsLinksArray = jsonObject.optJSONArray(lazyLoadingHtmlKey)
                    val links = packageJsLinksArray?.toList<String>()?.map {
                        // The generic app-service entry is renamed per package so that packages do
                        // not share one file name.
                        if (it == "appservice.app.js") {
                            AppletPackageManager.getAppServiceName(pkg)
                        } else {
                            it
                        }
                    }
                    FLog.d(TAG, "loadPackageJs $lazyLoadingHtmlKey : $links")
                    links ?: emptyList()
                } catch (e: Exception) {
                    e.printStackTrace()
                    emptyList<String>()
                }
            }.flatten()
        FLog.d(TAG, "loadPackageJs allPackageJss: $allPackageJss")
        // Nothing to load: the callback fires at once, and the return skips recording package
        // names below.
        if (allPackageJss.isEmpty()) {
            FLog.d(TAG, "loadPackageJs allPackageJss is empty")
            callback.onReceiveValue(null)
            return
        }
        val packageJss = allPackageJss.filter {
            // 排除已经加载完成的
            !packageManager.isPackageJsLoadCompleted(it)
        }
        FLog.d(TAG, "loadPackageJs packageJss: $packageJss")
        // Every script is already excluded by the filter. If the manager reports the whole list
        // completed, the callback fires now. Otherwise it is parked until
        // checkPendingInjectPackageJsRecords sees the list completed.
        if (packageJss.isEmpty()) {
            FLog.d(TAG, "loadPackageJs packageJss is empty")
            if (packageManager.isAllPackageJsLoadCompleted(allPackageJss)) {
                FLog.d(TAG, "loadPackageJs all packages js is load completed")
                callback.onReceiveValue(null)
            } else {
                //如果包都在加载中，那就先缓存起来
                createPendingInjectPackageJsRecord(allPackageJss, callback)
            }
        } else {
            // Marks the scripts as loading before injection, so a concurrent call filters them out
            // and waits as a pending record instead of injecting them twice.
            packageManager.onPackagesJsLoad(packageJss)
            val content = packageJss.joinToString(separator = "\n") {
                "<script charset=\"utf-8\" src=\"${filePath}/$it\" type=\"text/javascript\"></script>"
            }
            FLog.d(TAG, "loadPackageJs content: $content")
            val jsonObject = JSONObject()
            // Putting the tags into a JSONObject escapes quotes and newlines. The JS argument
            // becomes an object literal such as {"content":"<script ...><\/script>"}.
            val encodeContent = jsonObject.put("content", content).toString()
            val js =
                "javascript:window.injectHtml(document.head, $encodeContent, \"${createInjectHtmlRecord(packageJss, callback)}\")"
            injectPackagesJs(packageJss, js, callback)
        }
        // Names are recorded for every package with text, whether its scripts were injected,
        // parked or already loaded.
        packages.forEach {
            if (it.name.hasText()) {
                packageManager.loadedPackageNames.add(it.name!!)
            }
        }
    }

    /**
     * Same flow as loadPackages, except that it first adds a base script and has no caller
     * callback. The base script is common.app.js for lazy loading and pageframe.js otherwise, and
     * it is skipped when already completed. Each script is marked loading one at a time as it is
     * added.
     */
    override fun injectPackages(packages: List<Package>) {
        // The packages' folder: they are unzipped into the applet's source folder.
        val rootDir = packageManager.getFrameworkDir()
        val filePath = "file://" + rootDir.absolutePath
        var packageJss = listOf<String>()
        var content = ""
        val isLazyLoading = finAppInfo.packageConfig?.isLazyLoading == true
        if (isLazyLoading) {
            if (!packageManager.isPackageJsLoadCompleted("common.app.js")) {
                packageManager.onPackageJsLoad("common.app.js")
                packageJss += "common.app.js"
                content += "<script charset=\"utf-8\" src=\"${filePath}/common.app.js\" type=\"text/javascript\"></script>\n"
            }
        } else {
            if (!packageManager.isPackageJsLoadCompleted("pageframe.js")) {
                packageManager.onPackageJsLoad("pageframe.js")
                packageJss += "pageframe.js"
                content += "<script charset=\"utf-8\" src=\"${filePath}/pageframe.js\" type=\"text/javascript\"></script>\n"
            }
        }
        packages.map { pkg ->
            try {
                val packageJsContent: String
                val packageJsName: String
                if (FtpkgFileManager.isEnabled(appConfig.appId)) {
                    packageJsName = AppletPackageManager.getDefaultSubPackageConfigName()
                    val currentPackageDir = ActivityUtils.getPackageDir(activity!!, host.finStoreConfig.storeName, finAppInfo.frameworkVersion, finAppInfo.appId, pkg.name).absolutePath
                    val ftpkgFile = FtpkgFileManager.openFtpkg(currentPackageDir)
                    packageJsContent = FtpkgFileManager.readFile(ftpkgFile, packageJsName).toString(Charsets.UTF_8)
                } else {
                    packageJsName = AppletPackageManager.getSubPackageConfigName(pkg)
                    val packageJsFile = File("$rootDir/$packageJsName")
                    packageJsContent = packageJsFile.readText()
                }
                val jsonObject = JSONObject(packageJsContent)
                val lazyLoadingHtmlKey = if (isLazyLoading) "lazyCodes" else "links"
                val packageJsLinksArray = jsonObject.optJSONArray(lazyLoadingHtmlKey)
                val links = packageJsLinksArray?.toList<String>()?.map {
                    if (it == "appservice.app.js") {
                        AppletPackageManager.getAppServiceName(pkg)
                    } else {
                        it
                    }
                }
                FLog.d(TAG, "loadPackageJs $lazyLoadingHtmlKey : $links")
                links ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }
        }.flatten().forEach {
            // 排除已经加载完成的
            if (!packageManager.isPackageJsLoadCompleted(it)) {
                packageManager.onPackageJsLoad(it)
                packageJss += it
                content += "<script charset=\"utf-8\" src=\"${filePath}/$it\" type=\"text/javascript\"></script>\n"
            }
        }
        FLog.d(TAG, "injectPackageJss content: $content")
        // Injects only when at least one tag was built, so a call with nothing new runs no JS.
        if (content.isNotBlank()) {
            val jsonObject = JSONObject()
            val encodeContent = jsonObject.put("content", content).toString()
            // A no-op callback, because this path only needs the side effects of the load
            // bookkeeping.
            val valueCallback = ValueCallback<String> { }
            val js =
                "javascript:window.injectHtml(document.head, $encodeContent, \"${createInjectHtmlRecord(packageJss, valueCallback)}\")"
            injectPackagesJs(packageJss, js, valueCallback)
        }
        packages.forEach {
            if (it.name.hasText()) {
                packageManager.loadedPackageNames.add(it.name!!)
            }
        }
    }

    /**
     * Prepares and loads the service page. The page lives in the framework unzip folder for this
     * store and framework version, and an empty version becomes "".
     */
    override fun initialize() {
        val storeName = host.finStoreConfig.storeName
        val frameworkVersion = finAppInfo.frameworkVersion.orEmpty()
        // The service page of the framework's unzip folder (getServiceHtmlFile names it).
        val serviceHtmlFile = File(ActivityUtils.getFrameworkUnzipDir(activity!!, storeName, frameworkVersion), "service.html")
        // Creates the file and any missing parent folders, so the later write and read have a
        // target.
        if (!serviceHtmlFile.exists()) {
            if (serviceHtmlFile.parentFile?.exists() != true) {
                serviceHtmlFile.parentFile?.mkdirs()
            }
            serviceHtmlFile.createNewFile()
        }
        val filePath = serviceHtmlFile.absolutePath
        // Overwrites the file with the blank template, so the text read next is that template
        // unless the write failed.
        onEventServiceStart(filePath)
        var html = serviceHtmlFile.readText()
        html = onGameConfigUpdate(html)
        val customJSInjectionHandler = FinAppProcessClient.appletCustomJSInjectionHandler
        if (customJSInjectionHandler != null) {
            val customJsContentList =
                customJSInjectionHandler.getJSContentList(
                    activity!!, finAppInfo
                )
            if (!customJsContentList.isNullOrEmpty()) {
                // Each custom script is inserted before every "</head>". With contents A then B
                // the head ends "<script>A</script>\n <script>B</script>\n </head>", which keeps
                // their order.
                customJsContentList.forEach { jsContent ->
                    html = html.replace("</head>", "<script>$jsContent</script>\n </head>")
                }
            }
        }
        // The trailing separator makes the folder the base, so relative URLs in the page resolve
        // against it.
        val file = "file://" + serviceHtmlFile.parentFile!!.absolutePath + File.separator
        serviceWebView.loadDataWithBaseURL(file, html, "text/html", "UTF-8", null)
    }

    /**
     * Reports packageManager's preload flag, which gates the package injection done on page load.
     */
    private fun isFrameworkLoaded(): Boolean {
        return packageManager.isPreloadEnabled()
    }

    /**
     * Title used to identify this service page under remote debug.
     */
    fun pageTitle() = "webview:${serviceWebView.viewId}"

    /**
     * Hands the page to ScriptInjector with the debug flag, the UI and page limits, the start
     * params, and the host and account info. Any exception returns the HTML unchanged, so the page
     * still loads without the injected scripts.
     */
    private fun onGameConfigUpdate(html: String): String {
        return try {
            val isAppletDebugEnabled = AppletDebugResolver.isAppletDebugEnabled(
                activity!!, host.finAppConfig, finAppInfo
            )
            // The menu button's rect waits with AppHost's launch container (main/AppLaunchParams),
            // which nothing makes (nothing calls AppHost.initContainer): none is given.
            ScriptInjector.injectIntoHtml(
                activity!!,
                html,
                finAppConfig.uiConfig?.isUseNativeLiveComponent == true,
                null,
                finAppConfig.pageCountLimit,
                isAppletDebugEnabled,
                finContext.startParams,
                appConfig,
                null,
                ScriptInjector.buildHostInfo(host),
                ScriptInjector.buildAccountInfo(finAppInfo),
                null
            )
        } catch (e: Exception) {
            FLog.e(TAG, "injectJSToHTML error", e)
            html
        }
    }

    /**
     * Makes the hidden WebView's background transparent.
     */
    fun clearBackground() {
        serviceWebView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Write failures are only logged, and initialize then reads whatever the file already holds.
     */
    private fun onEventServiceStart(filePath: String) {
        try {
            val fileWriter = File(filePath)
            fileWriter.writeText(serviceHtmlContent)
        } catch (e: Exception) {
            FLog.e(TAG, "generateServiceHtmlByServiceJs error", e)
        }
    }

    /**
     * service.html中window.injectHtml的回调
     */
    private fun onInjectHtmlCallback(msg: String?) {
        // Resolves the callback named in the message first, then releases any parked requests
        // whose scripts that completion finished.
        FLog.d(TAG, "onInjectHtmlCallback $msg")
        onEventServiceReady(msg)
        // 检查如果有等待注入packagejs的，继续处理
        checkPendingInjectPackageJsRecords()
    }

    // 检查如果有等待注入packagejs的，继续处理
    private fun checkPendingInjectPackageJsRecords() {
        // Fires and removes each parked record whose complete script list is now reported loaded.
        // Records still waiting stay for a later check.
        FLog.d(TAG, "checkPendingInjectPackageJsRecords start: $pendingInjectPackageJsRecords")
        if (pendingInjectPackageJsRecords.isNotEmpty()) {
            val iterator = pendingInjectPackageJsRecords.iterator()
            // Removal goes through the iterator so that the map can change during the loop.
            while (iterator.hasNext()) {
                val (_, serviceInjectPackageJSRecord) = iterator.next()
                if (packageManager.isAllPackageJsLoadCompleted(serviceInjectPackageJSRecord.packageJSs)) {
                    serviceInjectPackageJSRecord.valueCallback.onReceiveValue(null)
                    iterator.remove()
                }
            }
        }
        FLog.d(TAG, "checkPendingInjectPackageJsRecords end: $pendingInjectPackageJsRecords")
    }

    /**
     * Second completion path for an injection. When executeJavaScript's result carries a non-blank
     * value between its first two quotes, completion is left to the page's injectHtmlCallback.
     */
    private fun injectPackagesJs(
        packageJss: List<String>,
        js: String,
        callback: ValueCallback<String>
    ) {
        FLog.d(TAG, "injectPackagesJs $js")
        serviceWebView.executeJavaScript(js, object : ValueCallback<String> {
            override fun onReceiveValue(result: String?) {
                FLog.d(TAG, "injectPackagesJs $js, $result")
                // Examples: result "\"id\"" gives id, which is non-blank, so the method returns. A
                // null result gives null and continues. A result with no quote, such as null text,
                // is kept whole and also returns.
                val pendingResult = result?.substringAfter("\"")?.substringBefore("\"")
                if (!pendingResult.isNullOrBlank()) {
                    return
                }
                // 延迟200ms后标记加载完成
                serviceWebView.postDelayed({
                    packageManager.onPackagesJsLoadCompleted(packageJss)
                    checkPendingInjectPackageJsRecords()
                    callback.onReceiveValue(null)
                }, 200)
            }
        })
    }

    /**
     * Parses the page's reply, for example {"callbackId":"<uuid>"}. Blank or malformed messages,
     * missing ids and unknown ids are ignored.
     */
    private fun onEventServiceReady(msg: String?) {
        FLog.d(TAG, "checkInjectHtmlRecords paramsString: $msg")
        if (msg.isNullOrBlank()) return
        val params = try {
            JSONObject(msg)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (params != null) {
            val callbackId = params.optString("callbackId")
            if (callbackId != null && callbackId.isNotBlank()) {
                FLog.d(TAG, "checkInjectHtmlRecords injectHtmlCallbacks: $injectHtmlRecords")
                val serviceInjectPackageJSRecord = injectHtmlRecords[callbackId]
                FLog.d(TAG, "checkInjectHtmlRecords serviceInjectPackageJsRecord: $serviceInjectPackageJSRecord")
                if (serviceInjectPackageJSRecord != null) {
                    // The scripts are marked completed before the callback runs, so the callback
                    // already sees them loaded, and the record is removed so that a repeated reply
                    // does nothing.
                    packageManager.onPackagesJsLoadCompleted(serviceInjectPackageJSRecord.packageJSs)
                    serviceInjectPackageJSRecord.valueCallback.onReceiveValue(callbackId)
                    injectHtmlRecords.remove(callbackId)
                }
            }
        }
    }


    /**
     * Stores the scripts and callback under a fresh UUID and returns it for embedding in the
     * injectHtml call.
     */
    private fun createInjectHtmlRecord(
        packageJSs: List<String>,
        callback: ValueCallback<String>
    ): String {
        val callbackId = UUID.randomUUID().toString()
        val record = ServiceInjectPackageJSRecord(
            callbackId,
            packageJSs,
            callback
        )
        injectHtmlRecords[callbackId] = record
        FLog.d(TAG, "createInjectHtmlRecord: $record")
        return callbackId
    }

    /**
     * Parks a request whose scripts are loading elsewhere. The UUID only serves as the map key,
     * and checkPendingInjectPackageJsRecords resolves it.
     */
    private fun createPendingInjectPackageJsRecord(
        packageJSs: List<String>,
        callback: ValueCallback<String>
    ) {
        val callbackId = UUID.randomUUID().toString()
        val record = ServiceInjectPackageJSRecord(
            callbackId,
            packageJSs,
            callback
        )
        pendingInjectPackageJsRecords[callbackId] = record
        FLog.d(TAG, "createPendingInjectPackageJsRecord: $record")
    }

    /**
     * FinWebView subclass used only for the service page. It overrides tag() to report
     * "ServiceWebView".
     */
    class ServiceWebView(context: Context, config: FinAppConfig, info: FinAppInfo) :
        FinWebView(context, config, false, info) {

        override fun tag() = "ServiceWebView"
    }

    /**
     * Holds TAG, the log tag used by this engine and its clients.
     */
    companion object {
        private const val TAG = "WebViewEngine"
    }
}
