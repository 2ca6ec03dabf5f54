package com.syvonix.lib.applet.config

import com.syvonix.lib.applet.main.host.Host
import org.json.JSONException
import org.json.JSONObject

import android.content.Context
import android.graphics.Color
import java.io.File
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.modules.ext.getPageName
import com.syvonix.lib.applet.utils.ActivityUtils

/**
 * One applet run's settings: which applet, from which store, on which framework version.
 */
open class AppConfig(
    val appId: String,
    val finAppletStoreName: String,
    open val frameworkVersion: String
) {
    /** Absolute path of an applet's file path: "finfile://" paths in the applet's folders, others as given. */
    fun getLocalFileAbsolutePath(context: Context, path: String): String =
        AbsAppletDirProvider.convertFinFilePath(context, this, path) ?: path

    /** The file of a path: a finfile:// path in the applet's dirs, else a file of its package. */
    fun getLocalFile(context: Context, path: String): File =
        if (path.startsWith("finfile://")) File(getLocalFileAbsolutePath(context, path)) else getMiniAppSourcePendingFile(context, path)

    /** A file of the applet's unpacked package, by its path in the package. */
    fun getMiniAppSourcePendingFile(context: Context, path: String): File =
        File(getMiniAppSourcePath(context), path.removePrefix("/"))

    /** The applet's first page (the app config's entry page); empty until the app config is read. */
    var rootPath: String = ""

    /** The domains the applet's app config names; app domains must have a pinned certificate. */
    var domains: List<String>? = null

    /** The app config's subpackage preload rules, by the page that triggers them. */
    var preloadRule: Map<String, PreloadRuleItem>? = null

    /** The plugin pages' paths (`plugin://<id>/...`), by their plugin's id, to its folder in the applet. */
    var pluginPaths: Map<String, String>? = null

    /** The folder the framework and the applet's packages are unzipped into, with a trailing '/'. */
    fun getMiniAppSourcePath(context: Context): String =
        ActivityUtils.getFrameworkDir(context, finAppletStoreName, frameworkVersion, appId).absolutePath + "/"

    /** The same folder without the trailing '/'. */
    fun getMiniAppSourcePathWithoutSeparator(context: Context): String = getMiniAppSourcePath(context).removeSuffix("/")

    /** A file of the applet's package by its path in the applet ("/images/a.png" or "images/a.png"). */
    fun getMiniAppResourcePath(context: Context, path: String): java.io.File =
        java.io.File(getMiniAppSourcePath(context), path.removePrefix("/"))

    /** The preload rule of a page, if the app config has one. */
    fun getPreloadRuleItem(pagePath: String?): PreloadRuleItem? = preloadRule?.get(pagePath.getPageName())

    /** A plugin page's path as the folder of its plugin in the applet; other paths as given. */
    fun replacePluginUrl(path: String): String {
        if (!path.startsWith(PLUGIN_SCHEME)) return path
        val pluginId = path.removePrefix(PLUGIN_SCHEME).substringBefore("/")
        val dir = pluginPaths?.get(pluginId) ?: return path
        return dir.removeSuffix("/") + "/" + path.removePrefix(PLUGIN_SCHEME + pluginId).removePrefix("/")
    }

    /** Whether the applet's window may be captured (screenshots, recording). */
    var enableScreenShot: Boolean = true

    /** Whether the first page shown is not the root page, so a way back to it is offered. */
    var showBackToHomePage: Boolean = false

    /** The app config's `window` settings, and each page's own (`page.<path>.window`) over them. */
    private var window: JSONObject? = null
    private var pageWindows: Map<String, JSONObject> = emptyMap()

    /** The app config's tab bar (`tabBar`): its settings, its pages, and whether the applet draws it itself (`custom`). */
    var tabBar: JSONObject? = null
    var tabBarPages: List<String> = emptyList()
    var isCustomTabBar: Boolean = false

    /** A page's window setting: the page's own, else the app's. */
    fun getWindowValue(url: String?, name: String): Any? =
        pageWindows[getPath(url)]?.opt(name) ?: window?.opt(name)

    fun isEnablePullDownRefresh(url: String?): Boolean = getWindowValue(url, "enablePullDownRefresh") == true

    /** The page's background colour (`backgroundColor`), white when it names none or a bad one. */
    fun getBackgroundColor(context: Context, url: String?): Int = try {
        Color.parseColor(getWindowValue(url, "backgroundColor") as? String ?: "#ffffff")
    } catch (e: RuntimeException) {
        Color.WHITE
    }

    /** The colour of the pull-down refresh's text and spinner (`backgroundTextStyle`: dark or light). */
    fun getBackgroundTextStyle(context: Context, url: String?): String =
        if (getWindowValue(url, "backgroundTextStyle") == "light") "#99ffffff" else "#cc888888"

    /** The colour of a page's navigation bar title and capsule (`navigationBarTextStyle`): white or black. */
    fun getNavigationBarTextStyle(url: String?): String = if (getWindowValue(url, "navigationBarTextStyle") == "black") "black" else "white"

    fun getNavigationBarTitleText(url: String?): String = getWindowValue(url, "navigationBarTitleText") as? String ?: ""

    /** The app's `navigationStyle` (default, custom, customV2, hide): "default" when it names none. */
    val windowNavigationStyle: String get() = getWindowValue(null, "navigationStyle") as? String ?: "default"

    /** Whether the app's window is `fullscreen`. */
    val windowFullscreen: Boolean get() = getWindowValue(null, "fullscreen") == true

    fun isHideNavigationBarMoreButton(url: String?): Boolean = getWindowValue(url, "hideNavigationBarMoreButton") == true

    fun isHideNavigationBarCloseButton(url: String?): Boolean = getWindowValue(url, "hideNavigationBarCloseButton") == true

    fun isTabBarPage(url: String?): Boolean = getPath(url) in tabBarPages
    /** Whether the applet follows the system's dark mode (the app config's `darkmode`). */
    var darkMode: Boolean = false

    private val onInitializeCallbacks = mutableListOf<() -> Unit>()

    /** Runs the callback once the app config has been read (at once if it has been). */
    fun addOnInitializeCallback(callback: () -> Unit) {
        if (initialized) callback() else onInitializeCallbacks.add(callback)
    }

    private var initialized = false

    /**
     * Reads the applet's app config (app.json, as the service layer hands it over when it starts):
     * its first page (`entryPagePath`, else the first of `pages`), its window settings, its tab bar
     * pages and its subpackage preload rules.
     */
    fun initConfig(context: Context, host: Host, appJson: String?) {
        val json = appJson?.takeIf { it.isNotBlank() }?.let {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                null
            }
        }
        if (json != null) {
            val entry = json.optString("entryPagePath").takeIf { it.isNotEmpty() }
                ?: json.optJSONArray("pages")?.optString(0)
            if (!entry.isNullOrEmpty()) {
                rootPath = entry
            }
            window = json.optJSONObject("window")
            json.optJSONObject("page")?.let { pages ->
                pageWindows = pages.keys().asSequence().mapNotNull { page ->
                    pages.optJSONObject(page)?.optJSONObject("window")?.let { getPath(page) to it }
                }.toMap()
            }
            json.optJSONObject("tabBar")?.let { tabBar ->
                this.tabBar = tabBar
                isCustomTabBar = tabBar.optBoolean("custom")
                tabBarPages = tabBar.optJSONArray("list")?.let { list ->
                    (0 until list.length()).mapNotNull { list.optJSONObject(it)?.optString("pagePath")?.let(::getPath) }
                } ?: emptyList()
            }
            darkMode = json.optBoolean("darkmode")
            json.optJSONObject("preloadRule")?.let { rules ->
                preloadRule = rules.keys().asSequence().associateWith { page ->
                    val rule = rules.optJSONObject(page)
                    PreloadRuleItem(
                        rule?.optJSONArray("packages")?.let { list -> (0 until list.length()).map { list.optString(it) } },
                        rule?.optString("network")?.takeIf { it.isNotEmpty() }
                    )
                }
            }
        }
        initialized = true
        onInitializeCallbacks.toList().forEach { it() }
        onInitializeCallbacks.clear()
    }

    /** Whether a page url (".html" and query allowed) is the applet's first page. */
    fun isRootPath(url: String?): Boolean = url.getPageName().removePrefix("/") == rootPath.getPageName().removePrefix("/")

    /** Which subpackages to preload, and on which network ("wifi" or "all"). */
    data class PreloadRuleItem(
        val packages: List<String>? = null,
        val network: String? = null
    )

    companion object {
        private const val PLUGIN_SCHEME = "plugin://"

        /** A page path as the performance timeline names it: no leading '/', no query, no ".html". */
        @JvmStatic
        fun getPath(pagePath: String?): String = pagePath.getPageName().removePrefix("/")
    }
}
