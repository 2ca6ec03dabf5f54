/*
 * Holds the runtime state of one applet for a Host: it creates the package, WebView and
 * performance managers, records launch times, and keeps the checkers, menu data and start
 * parameters. init must run before setup, and both must run before anything reads the lateinit
 * managers. For launch timing, init stamps a cold start and onAppHotLaunchStart stamps hot starts.
 * onAppLaunchEnd stamps the end and closes the "appLaunch" trace, and getAppLaunchDuration
 * subtracts the later start from that end. Changes to appOpenTime and to the background-task flag
 * call host.onStateChanged.
 */
package com.syvonix.lib.applet.main

import android.content.res.Configuration
import android.os.Build
import android.webkit.URLUtil

import androidx.fragment.app.FragmentActivity

import com.syvonix.lib.applet.api.ApiChecker
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.domain.DomainCrtChecker
import com.syvonix.lib.applet.packagemanager.AppletPackageManager
import com.syvonix.lib.applet.performance.manager.PerformanceManagerImpl
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.SdkUtils

import java.io.File

class FinContext(private val host: Host) {

    companion object {
        private const val TAG = "FinContext"
    }

    private val activity: FragmentActivity = host.activity

    /**
     * packageManager and performanceManager are assigned in init, and webViewManager in setup;
     * reading one before its call throws UninitializedPropertyAccessException.
     */
    lateinit var packageManager: AppletPackageManager
    lateinit var webViewManager: WebViewManager
    lateinit var performanceManager: IAppletPerformanceManager

    /**
     * Built on first access and reused for the life of this context.
     */
    val okHttpUtil: OkHttpUtil by lazy { OkHttpUtil(host) }

    /**
     * 用于保存启动时的参数
     */
    var startParams: FinAppInfo.StartParams? = null
    var onAppRouteStartParams: FinAppInfo.StartParams? = null

    var domainChecker: DomainChecker? = null

    var domainCrtChecker: DomainCrtChecker? = null

    lateinit var apiChecker: ApiChecker

    /**
     * All three times start at 0, so until a start is stamped, maxOf in getAppLaunchDuration picks
     * the other start.
     */
    private var appColdLaunchStartTime: Long = 0
    private var appHotLaunchStartTime: Long = 0
    private var appLaunchEndTime: Long = 0
    var isAppLaunchDurationRecorded: Boolean = false

    /**
     * Every assignment, including those made by the start-time setters, logs the value and
     * notifies the host.
     */
    var appOpenTime: Long = 0
        set(value) {
            FLog.d(TAG, "appOpenTime set $value")
            field = value
            host.onStateChanged()
        }

    /**
     * Clears the recorded flag and replaces performanceManager with a new instance before opening
     * the "appLaunch" trace, so the next end call is made on this instance.
     */
    private fun onAppColdLaunchStart() {
        setAppColdLaunchStartTime(System.currentTimeMillis())
        isAppLaunchDurationRecorded = false
        performanceManager = PerformanceManagerImpl(host)
        performanceManager.traceEventStart(
            Performance(
                type = "navigation",
                name = "appLaunch",
                startTime = appColdLaunchStartTime
            )
        )
    }

    private fun setAppColdLaunchStartTime(appColdLaunchStartTime: Long) {
        this.appOpenTime = appColdLaunchStartTime
        this.appColdLaunchStartTime = appColdLaunchStartTime
    }

    /**
     * A hot start only updates the timestamps and flag; it opens no trace, so a later
     * onAppLaunchEnd ends the trace held by the current performanceManager.
     */
    fun onAppHotLaunchStart() {
        setAppHotLaunchStartTime(System.currentTimeMillis())
        isAppLaunchDurationRecorded = false
    }

    private fun setAppHotLaunchStartTime(appHotLaunchStartTime: Long) {
        this.appOpenTime = appHotLaunchStartTime
        this.appHotLaunchStartTime = appHotLaunchStartTime
    }

    /**
     * The end time and the recorded flag are set even when rendering failed; only the trace end is
     * skipped then.
     */
    fun onAppLaunchEnd(renderSuccess: Boolean, pagePath: String, webviewId: Int?) {
        appLaunchEndTime = System.currentTimeMillis()
        isAppLaunchDurationRecorded = true
        if (renderSuccess) {
            // Skips the trace when init has not yet assigned performanceManager.
            if (::performanceManager.isInitialized) {
                performanceManager.traceEventEnd(
                    Performance(
                        type = "navigation",
                        name = "appLaunch",
                        startTime = appLaunchEndTime,
                        billingName = "appLaunch",
                        path = AppConfig.getPath(pagePath),
                        webviewId = webviewId
                    )
                )
            }
        }
    }

    /**
     * Measures from the later start. Example: cold start 1000, hot start 5000 and end 5300 give
     * 300. If no end was stamped, appLaunchEndTime is still 0 and the result is negative.
     */
    fun getAppLaunchDuration(): Long {
        val startTime = maxOf(appColdLaunchStartTime, appHotLaunchStartTime)
        FLog.d(
            TAG,
            "getAppLaunchDuration: $appColdLaunchStartTime, $appHotLaunchStartTime, $startTime"
        )
        return appLaunchEndTime - startTime
    }

    fun isRunningBackgroundTasks(): Boolean {
        return isRunningBackgroundTasks
    }

    /**
     * The host is notified on every call, even when the value does not change.
     */
    fun setRunningBackgroundTasks(isRunningBackgroundTasks: Boolean) {
        this.isRunningBackgroundTasks = isRunningBackgroundTasks
        host.onStateChanged()
    }

    private var isRunningBackgroundTasks: Boolean = false

    var menuInfo: MenuInfo? = null
    var menuInfoV2: MenuInfo? = null

    val appConfig: AppConfig
        get() = host.appConfig

    val finAppConfig: FinAppConfig
        get() = host.finAppConfig

    val finAppInfo: FinAppInfo
        get() = host.finAppInfo

    /**
     * Timing starts first. startParams then holds the result of deepCopy on the host's start
     * params, or null when the host has none.
     */
    fun init() {
        onAppColdLaunchStart()
        startParams = host.finAppInfo.startParams?.deepCopy()
        packageManager = AppletPackageManager(activity, host)
    }

    /**
     * The suffix step runs before WebViewManager is constructed and initialized with finAppInfo.
     */
    fun setup(isInitApplet: Boolean) {
        setWebViewDataDirectorySuffix(isInitApplet)
        webViewManager = WebViewManager(host).apply {
            initialize(this@FinContext.finAppInfo)
        }
    }

    /**
     * Returns early when the group id is null or empty, which leaves any existing checker
     * untouched. Otherwise it reads the stored certificates for that group and decodes the crt of
     * each copy through the SDK core manager, passing a null crt as an empty string. The resulting
     * list, possibly null, goes to the overload below.
     */
    fun setDomainCrts() {
        val groupId = host.finAppInfo.groupId
        if (groupId.isNullOrEmpty()) {
            return
        }
        val manager = SdkUtils.getSdkCoreManager()
        val domainCrts = StoreManager.getInstance(activity.application)
            .getAppStore(groupId)
            .getDomainCrts()?.map {
                val deepCopy = it.deepCopy()
                deepCopy.crt = manager.decodeKey(deepCopy.crt?:"")
                deepCopy
            }
        setDomainCrts(domainCrts)
    }

    /**
     * The checker is created on the first call and reused afterwards; a null list is still passed
     * to update.
     */
    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        if (domainCrtChecker == null) {
            domainCrtChecker = DomainCrtChecker()
        }
        domainCrtChecker?.update(domainCrts)
    }

    /**
     * Set data directory suffix of the WebView.
     */
    private fun setWebViewDataDirectorySuffix(isInitApplet: Boolean) {
        // Runs at most once per context: only on API 28 or higher and only while no suffix has
        // been set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && webViewDataDirectorySuffix == null) {
            // Concatenating a nullable storeName yields text, never null, so the fallback below
            // only applies when the result is blank.
            webViewDataDirectorySuffix =
                host.finAppInfo.finStoreConfig?.storeName + host.finAppInfo.appId
            @Suppress("SENSELESS_COMPARISON")
            if (webViewDataDirectorySuffix == null || webViewDataDirectorySuffix.isNullOrBlank()) {
                webViewDataDirectorySuffix = System.currentTimeMillis().toString()
            }
            FLog.d(TAG, "webViewDataDirectorySuffix : $webViewDataDirectorySuffix")
            // When isInitApplet is true, the suffix is computed and kept but not applied.
            if (!isInitApplet) {
                WebViewDataDirectoryUtils.setDataDirectorySuffix(
                    activity,
                    webViewDataDirectorySuffix,
                    host.finAppConfig.isDisableTbs
                )
            }
        }
    }

    /**
     * Volatile, so a suffix written on one thread is visible to reads from other threads.
     */
    @Volatile
    private var webViewDataDirectorySuffix: String? = null

    fun loadMenuImage(finAppInfo: FinAppInfo, menuInfo: MenuInfo?) {
        // Each call of loadImage gets its own counter, so retries are counted per URL.
        val loadImage: (String) -> Unit = { imageUrl ->
            var times = 0

            fun invoke() {
                ImageLoader.get(activity).load(imageUrl, finAppInfo, object : FileCallback {
                    override fun onLoadSuccess(file: File) {
                        FLog.d(TAG, "loadMenuImage onLoadSuccess")
                    }

                    // times counts failures already retried. Failures at 0, 1 and 2 each trigger
                    // another attempt, and the failure at 3 stops, so a URL gets at most four
                    // attempts.
                    override fun onLoadFailure() {
                        FLog.d(TAG, "loadMenuImage onLoadFailure : $times")
                        // Retry up to three times
                        if (times < 3) {
                            times.inc().let {
                                times = it
                                invoke()
                            }
                        }
                    }
                })
            }
            invoke()
        }
        menuInfo?.list?.forEach { menuInfoItem ->

            val currentThemeMode = if (activity.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
            var darkImage: String? = null
            var image: String?

            fun isDarkImage(): Boolean {
                return currentThemeMode == "dark"
            }
            if (isDarkImage()) {
                darkImage = menuInfoItem?.darkImage
            }

            // The dark image is used only in night mode and only when it is not blank; otherwise
            // the regular image is used.
            if (!darkImage.isNullOrBlank()) {
                image = menuInfoItem?.darkImage
            } else {
                image = menuInfoItem?.image
            }

            if (!image.isNullOrBlank()) {
                // Network URLs are used as they are; other paths get the store's apiServer as a
                // prefix.
                val url = if (URLUtil.isNetworkUrl(image)) {
                    image
                } else {
                    "${finAppInfo.finStoreConfig?.apiServer}$image"
                }
                loadImage(url)
            }
        }
    }
}
