/*
 * Shows an applet's offline web content in a navigation-bar layout and loads its entry page into
 * the WebView of a LoadContext. loadContent reads the optional web.json and packageExtConfig.json
 * from the mini-app source directory. It styles the window, navigation bar and capsule, then
 * builds a URL from originUrl, the package root and the entry file. setupListeners wires the
 * capsule, back button and insets, and puts the web layout (plus an optional accessibility
 * overlay) into webContainer. Most views are lazy, so whichever method touches them first creates
 * them. The more menu is attached only on the first openMoreMenu, and orientation changes
 * reposition it only after that.
 */
package com.syvonix.lib.applet.main.offlineweb

import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.BitmapUtils
import com.syvonix.lib.applet.modules.ext.isHideLandscapeStatusBar
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.page.view.webview.LoadContext
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.style.WindowStyleUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.widget.AccessibilityView
import com.syvonix.lib.applet.widget.OrientationListenLayout
import java.io.File
import java.net.URL
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import org.json.JSONObject

/**
 * Registered as the webContainer's orientation listener in setupListeners, so rotations reach
 * updateLayoutForOrientation.
 */
class OfflineWebManager(
    private val host: AppHost,
    private val api: ApiHost
) : OrientationListenLayout.OrientationListener {

    private val activity = host.activity
    private val appConfig = host.appConfig

    /**
     * Set once by addMoreMenu; until then orientation changes skip the menu layout work.
     */
    private var moreMenuAttached = false
    /**
     * Becomes true after the first load reports finishLaunch, so later loadContent calls do not
     * report a launch again.
     */
    private var coldStart = false

    companion object {
        private const val TAG = "OfflineWebManager"
        /**
         * Used when packageExtConfig.json has no originUrl key; only scheme and authority of any
         * replacement are kept.
         */
        private const val DEFAULT_ORIGIN_URL = "https://local-content.example"
    }

    /**
     * Read once on first use; an empty value lets page titles from the WebView fill the bar
     * instead.
     */
    private val title by lazy { appConfig.getNavigationBarTitleText(null) }

    /**
     * Inflated against the host root without attaching, so the host must add container to its view
     * hierarchy itself; the back button stays hidden until history allows going back.
     */
    internal val container: ViewGroup by lazy {
        val layout =
            activity.layoutInflater.inflate(R.layout.fin_applet_offline_web, host.rootView(), false) as ViewGroup
        return@lazy layout.apply {
            findViewById<NavigationBar>(R.id.navigationBar).setAdaptToCapsule(true)
            findViewById<NavigationBar>(R.id.navigationBar).setLeftButtonVisible(false)
        }
    }

    private val navigationBar: NavigationBar by lazy { container.findViewById<NavigationBar>(R.id.navigationBar) }

    internal val webLayout: LoadContext by lazy {
        // webLayoutListener is declared further down, but the lazy block runs only after
        // construction, when that field is already set.
        LoadContext(host, api, null, null, webLayoutListener)
    }

    var currentUrl: String? = null
        private set

    var sourcePath: String? = null
    var pagePath: String? = null

    var loadStartTime = System.currentTimeMillis()

    /**
     * Looked up in the activity's layout, not in container.
     */
    private val capsuleView: CapsuleView by lazy { activity.findViewById<CapsuleView>(R.id.capsuleView) }

    private val moreMenu: AbsMoreMenu by lazy { AbsMoreMenu.create(host) }

    private var accessibilityView: AccessibilityView? = null
    private var originUrl = DEFAULT_ORIGIN_URL

    private val webLayoutListener = object : LoadContext.Listener {
        override fun onReceivedTitle(newTitle: String) {
            // A configured navigation title always wins over the page's own title.
            if (title.isEmpty()) {
                navigationBar.setTitle(newTitle)
            }
        }

        override fun onHistoryChanged() {
            updateLeftButtonVisibility()
        }
    }

    fun loadContent() {
        val root = appConfig.getMiniAppSourcePath(activity)
        val useFtpkg = FtpkgFileManager.isEnabled(host.appId)
        // With ftpkg the file is extracted first, so the File check below can see it on disk.
        if (useFtpkg) {
            FileUtils.extractFile(host, "web.json")
        }
        val webConfigFile = File("$root/web.json")
        // Without web.json the navigation bar keeps its inflated style; only window and capsule
        // styling run.
        val webConfigLoaded = if (webConfigFile.exists()) {
            appConfig.initConfig(activity, host, webConfigFile.readText())
            true
        } else {
            false
        }

        // Computed once and shared by window, navigation bar and capsule styling so they agree.
        val screenOrientation = WindowStyleUtils.getScreenOrientation(appConfig, null)
        this.applyWindowStyle(screenOrientation)
        if (webConfigLoaded) {
            this.applyNavigationStyle()
            this.updateNavigationBar(screenOrientation)
        }
        this.updateCapsule(screenOrientation)

        if (useFtpkg) {
            FileUtils.extractFile(host, "packageExtConfig.json")
        }
        val packageExtConfigFile = File("$root/packageExtConfig.json")

        if (packageExtConfigFile.exists()) {
            val packageExtConfig = JSONObject(packageExtConfigFile.readText())
            val miniprogramRoot = packageExtConfig.optString("miniprogramRoot")
            val entryFile = packageExtConfig.optString("entryFile")
            val queryParams = packageExtConfig.optString("queryParams")
            try {
                val originUrlCandi = packageExtConfig.optString("originUrl", DEFAULT_ORIGIN_URL)
                if (originUrlCandi.isNotEmpty()) {
                    val url = URL(originUrlCandi)
                    val protocol = url.protocol
                    if (protocol == "https" || protocol == "http") {
                        originUrl = "$protocol://" + url.authority
                    } else {
                        FLog.e(TAG, "originUrl protocol is not http/https")
                    }
                }
            } catch (e: Exception) {
                FLog.e(TAG, "originUrl format error", e)
            }
            FLog.d(TAG, "loadContent miniprogramRoot:$miniprogramRoot entryFile:$entryFile queryParams:$queryParams originUrl:$originUrl")
            val url =
                "$originUrl/finofflineweb${File(
                    "$root/$miniprogramRoot",
                    entryFile
                ).absolutePath}".run {
                    if (queryParams.isNotEmpty()) "$this?$queryParams" else this
                }

            webLayout.webView.loadUrl(url)
            // Recorded only after loadUrl is issued; it stays null if packageExtConfig.json is
            // missing.
            currentUrl = url
            if (!coldStart) {
                FLog.d(TAG, "transitionToSuccessState, cold start")
                coldStart = true
                host.appletHome.finAppletStateManager.finishLaunch("cold_start", "", null)
            }
        } else {
            FLog.e(TAG, "loadContent config file not exists")
        }
    }

    /**
     * In landscape without float mode, ALIGN_TOP is dropped so the menu is not tied to
     * webContainer's top; otherwise it is aligned with webContainer.
     */
    private fun updateLayoutForOrientation(orientation: Int) {
        if (!moreMenuAttached) {
            return
        }
        moreMenu.updateOrientation(orientation)
        val params = moreMenu.layoutParams as RelativeLayout.LayoutParams

        val isFloatStyle = host.finAppConfig.isFloatMode
        if (orientation != Configuration.ORIENTATION_PORTRAIT && !isFloatStyle) {
            params.removeRule(RelativeLayout.ALIGN_TOP)
        } else {
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.webContainer)
        }
        moreMenu.layoutParams = params
    }

    /**
     * Reapplies only the window style; navigation bar and capsule keep what loadContent set.
     */
    fun refreshWindowStyle() {
        val screenOrientation = WindowStyleUtils.getScreenOrientation(appConfig, null)
        applyWindowStyle(screenOrientation)
    }

    private fun updateCapsule(screenOrientation: Int) {
        WindowStyleUtils.applyCapsuleStyle(capsuleView, screenOrientation)

        // Config flags say "hide", so they are negated into "visible".
        capsuleView.setButtonsVisibility(
            !appConfig.isHideNavigationBarMoreButton(null),
            !appConfig.isHideNavigationBarCloseButton(null)
        )
        // Run after the capsule is styled so the bar adapts to its final buttons and layout.
        navigationBar.adjustForCapsule(capsuleView, null)
    }

    private fun updateNavigationBar(screenOrientation: Int) {
        WindowStyleUtils.applyNavigationBarStyle(host.finAppConfig, navigationBar, screenOrientation)
        navigationBar.setBackgroundColor(WindowStyleUtils.getNavigationBarBackgroundColor(appConfig, null))
        navigationBar.setTitle(title)
    }

    private fun applyWindowStyle(screenOrientation: Int) {
        val windowNavigationStyle = appConfig.windowNavigationStyle
        val windowFullscreen = appConfig.windowFullscreen
        WindowStyleUtils.applyWindowStyle(host, windowNavigationStyle, windowFullscreen, screenOrientation)
    }

    override fun onOrientationChanged(orientation: Int) {
        updateLayoutForOrientation(orientation)
    }

    private fun addMoreMenu() {
        if (moreMenuAttached) {
            return
        }
        moreMenuAttached = true
        val params =
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // Added to container with bottom alignment; updateLayoutForOrientation then adds or
        // removes the top rule.
        container.addView(moreMenu, params)
        moreMenu.moreMenuListener = object :
            AbsMoreMenu.MoreMenuListener {
        }
        // Applies the current orientation at once, since the listener fires only on later changes.
        updateLayoutForOrientation(this.activity.screenOrientation())
    }

    private fun applyNavigationStyle() {
        val windowFullscreen = appConfig.windowFullscreen
        val windowNavigationStyle = appConfig.windowNavigationStyle

        // Fullscreen or custom styles hide the bar but keep the capsule; "default" shows the bar;
        // any other value, null included, hides both bar and capsule.
        if (windowFullscreen || "custom" == windowNavigationStyle || "customV2" == windowNavigationStyle) {
            navigationBar.setNavigationStyle(windowNavigationStyle)
            navigationBar.visibility = View.GONE
        } else if ("default" == windowNavigationStyle) {
            navigationBar.setNavigationStyle("default")
            navigationBar.visibility = View.VISIBLE
        } else {
            navigationBar.setNavigationStyle("hide")
            navigationBar.visibility = View.GONE
            capsuleView.visibility = View.GONE
        }
    }

    /**
     * Called on every history change, so the back button tracks whether the WebView can go back.
     */
    private fun updateLeftButtonVisibility() {
        if (webLayout.canGoBack()) {
            navigationBar.setLeftButtonVisible(true)
        } else {
            navigationBar.setLeftButtonVisible(false)
        }
    }

    fun setupListeners() {
        // A capsule handler set on FinAppProcessClient takes over the more button; without one the
        // built-in menu opens.
        capsuleView.setOnMoreButtonClickListener(View.OnClickListener {
            val capsuleHandler = FinAppProcessClient.capsuleHandler
            if (capsuleHandler != null) {
                capsuleHandler.onMoreButtonClick(
                    activity,
                    host.appId,
                    CapsuleHandler.MoreButtonClickHandler(host)
                )
            } else {
                openMoreMenu()
            }
        })
        navigationBar.setOnLeftButtonClickListener(View.OnClickListener {
            webLayout.goBack()
        })

        // Top padding equals the status-bar inset, except when the landscape status bar is hidden;
        // insets are returned unconsumed so other views still see them.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, OnApplyWindowInsetsListener { v, insets ->
            val top = insets.systemWindowInsetTop
            v.setPadding(
                v.paddingLeft,
                if (activity.isHideLandscapeStatusBar(host.finAppConfig.uiConfig)) 0 else top,
                v.paddingRight,
                v.paddingBottom
            )
            insets
        })
        // Triggers an inset pass so the padding is set even if insets were already dispatched.
        ViewCompat.requestApplyInsets(navigationBar)
        container.findViewById<OrientationListenLayout>(R.id.webContainer).setOnOrientationChangedListener(this)

        // Must run only once: a second call would add webLayout again while it already has a
        // parent, which Android rejects.
        container.findViewById<OrientationListenLayout>(R.id.webContainer).addView(this.webLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        if (host.finAppInfo.enableAccessibility == true) {
            accessibilityView = AccessibilityView(activity)
            container.findViewById<OrientationListenLayout>(R.id.webContainer).addView(accessibilityView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Kept above the web layout so the overlay sits on top of the page.
            accessibilityView?.bringToFront()
        }
    }

    /**
     * Does nothing unless setupListeners created the accessibility view.
     */
    fun dispatchKeyEvent(event: KeyEvent) {
        accessibilityView?.onKeyEvent(webLayout.webView, event)
    }

    fun openMoreMenu() {
        addMoreMenu()
        moreMenu.show()
    }

    /**
     * The WebView cannot load again after this, so loadContent must not follow it.
     */
    fun destroyWebView() {
        webLayout.webView.destroy()
    }

    /**
     * Returns true only when accessibility is enabled and the overlay consumed the key.
     */
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        return if (host.finAppInfo.enableAccessibility == true) {
            accessibilityView?.handleKeyEvent(keyEvent) ?: false
        } else {
            false
        }
    }

    fun getOriginUrl(): String {
        return originUrl
    }

    /**
     * Draws the WebView's current content into a bitmap; transparent is passed through to
     * BitmapUtils.capture.
     */
    fun captureWebView(transparent: Boolean): Bitmap {
        return BitmapUtils.capture(webLayout.webView, transparent)
    }
}
