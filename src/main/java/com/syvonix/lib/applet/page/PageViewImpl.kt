package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiRegistry
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.dp
import com.syvonix.lib.applet.menu.DefaultMenuController
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.style.WindowStyleUtils
import org.json.JSONObject

/**
 * An applet page as the applet's screen stacks it (written from its callers: the page stack, the
 * page APIs through [ApiInvokeCallback], the host's layout and dialog listeners): the navigation
 * bar with the page's title, the page's web layer (its PageCore) and cover layer, and, on a tab
 * page, the applet's tab bar.
 */
@SuppressLint("ViewConstructor")
class PageViewImpl(
    activity: FragmentActivity,
    host: Host,
    url: String,
    api: ApiRegistry,
    service: AppServiceView
) : PageView(activity, host, url, api, service), ApiInvokeCallback {

    val navigationBar = NavigationBar(activity).apply { id = R.id.navigationBar }

    /** The applet's tab bar while this tab page shows it. */
    private var tabBar: TabBar? = null

    init {
        pageLayout = RelativeLayout(activity)
        webLayout = FrameLayout(activity)
        coverLayout = FrameLayout(activity)
        pageLayout.addView(navigationBar, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp(NAVIGATION_BAR_HEIGHT_DP)))
        pageLayout.addView(webLayout, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        pageLayout.addView(coverLayout, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        pageCore = PageCore(activity, host, api, url, this)
        webLayout.addView(pageCore, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        setContentView(pageLayout)
        refreshLayout()
    }

    override fun loadPage(url: String, openType: String) {
        navigationBar.setTitle(getNavigationBarTitle(url))
        navigationBar.setBackgroundColor(WindowStyleUtils.getNavigationBarBackgroundColor(appConfig, url))
        // The title and the capsule's buttons take the page's text style (white or black).
        val white = appConfig.getNavigationBarTextStyle(url) == "white"
        navigationBar.setTitleColor(if (white) Color.WHITE else Color.BLACK)
        (host as? AppHost)?.capsuleView?.setButtonStyle(if (white) "light" else "dark")
        super.loadPage(url, openType)
        refreshLayout()
    }

    /**
     * The navigation bar's names of the service layer, besides the page's own (PageView): its title,
     * colours (the title and the capsule take the front colour, white or black) and loading spinner.
     * The page shows no home button (none is in any file): hideHomeButton has nothing to hide.
     */
    override fun invokePageApi(event: String, params: JSONObject): Boolean {
        when (event) {
            "setNavigationBarTitle" -> {
                customTitle = params.optString("title")
                navigationBar.setTitle(getNavigationBarTitle(url))
            }
            "setNavigationBarColor" -> {
                val white = when (params.optString("frontColor").lowercase()) {
                    "#ffffff" -> true
                    "#000000" -> false
                    else -> return false
                }
                val background = try {
                    Color.parseColor(params.optString("backgroundColor"))
                } catch (e: IllegalArgumentException) {
                    return false
                }
                navigationBar.setBackgroundColor(background)
                navigationBar.setTitleColor(if (white) Color.WHITE else Color.BLACK)
                (host as? AppHost)?.capsuleView?.setButtonStyle(if (white) "light" else "dark")
            }
            "showNavigationBarLoading", "hideNavigationBarLoading" -> navigationBar.setLoading(event == "showNavigationBarLoading")
            "hideHomeButton" -> Unit
            // The screen's orientation policy decides (a component host has none).
            "setPageOrientation" -> (host as? AppHost)?.screenOrientationApi?.setOrientation(params.optString("pageOrientation"), this) ?: return false
            else -> return super.invokePageApi(event, params)
        }
        return true
    }

    override fun isTabBarPage(): Boolean = appConfig.isTabBarPage(url)

    private fun hostTabBar(): TabBar? =
        if (isTabBarPage() && !appConfig.isCustomTabBar) (host as? AppHost)?.takeIf { it.hasTabBar() }?.getTabBar() else null

    override fun isTabBarOnTop(): Boolean = hostTabBar()?.isTop == true

    override val realTabBarHeight: Int
        get() = tabBar?.takeIf { it.visibility == View.VISIBLE }?.height ?: 0

    override fun setTabBarBadge(index: Int, text: String?) {
        hostTabBar()?.setBadge(index, text)
    }

    override fun setTabBarItem(index: Int, text: String?, iconPath: String, selectedIconPath: String) {
        hostTabBar()?.setItem(index, text, iconPath, selectedIconPath)
    }

    override fun setTabBarStyle(color: String, selectedColor: String, backgroundColor: String, borderStyle: String) {
        hostTabBar()?.setStyle(color, selectedColor, backgroundColor, borderStyle)
    }

    override fun setTabBarRedDot(index: Int, show: Boolean) {
        hostTabBar()?.setRedDot(index, show)
    }

    override fun setTabBarVisible(visible: Boolean, animation: Boolean) {
        val bar = hostTabBar() ?: return
        bar.visibility = if (visible) View.VISIBLE else View.GONE
        refreshLayout()
    }

    /**
     * Lays the page out again: the tab bar (the applet's one, moved into this page while it is a
     * tab page) at the bottom or the top, the web and cover layers between the bars.
     */
    override fun refreshLayout() {
        val bar = hostTabBar()
        if (bar != null && bar.parent != pageLayout) {
            (bar.parent as? android.view.ViewGroup)?.removeView(bar)
            if (bar.id == View.NO_ID) bar.id = View.generateViewId()
            pageLayout.addView(bar, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
            bar.onItemClick = { _, pagePath -> onTabItemClick(pagePath) }
        }
        tabBar = bar
        bar?.select(url)
        val shown = bar?.takeIf { it.visibility == View.VISIBLE }
        (bar?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            removeRule(RelativeLayout.BELOW)
            removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            if (bar.isTop) addRule(RelativeLayout.BELOW, R.id.navigationBar) else addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        listOf(webLayout, coverLayout).forEach { layer ->
            (layer.layoutParams as RelativeLayout.LayoutParams).apply {
                removeRule(RelativeLayout.BELOW)
                removeRule(RelativeLayout.ABOVE)
                addRule(RelativeLayout.BELOW, if (shown != null && shown.isTop) shown.id else R.id.navigationBar)
                if (shown != null && !shown.isTop) addRule(RelativeLayout.ABOVE, shown.id)
            }
        }
        pageLayout.requestLayout()
    }

    /** A tab tapped: the page stack switches to its page, as switchTab does. */
    private fun onTabItemClick(pagePath: String) {
        host.getPageContainer()?.dispatchEvent("switchTab", "{\"url\":\"/$pagePath\"}", false, Host.RouteLogCallback("switchTab"))
    }

    override fun refreshOrientation() {
        // The page's orientation: its pageOrientation setting, through the screen's orientation policy.
        (host as? AppHost)?.screenOrientationApi?.setOrientation(host.appConfig.getWindowValue(url, "pageOrientation") as? String, this)
        refreshLayout()
    }

    override fun fullscreenRelayoutTask(): Runnable = Runnable { refreshLayout() }

    /** A same-layer video left full screen: the page's bars come back. */
    override fun clearFullscreenState() {
        navigationBar.visibility = View.VISIBLE
    }

    override fun restoreLayout() {
        refreshLayout()
    }

    override fun updateLayout(isKeepPosition: Boolean, allowInterceptTouch: Boolean) {
        refreshLayout()
    }

    /**
     * The capsule's more button goes to the host app's capsule handler when it set one; else it
     * opens the screen's more menu (the SDK's own, unless the host app set another).
     */
    override fun onMoreClick() {
        FLog.d(TAG, "more button, page $url")
        val capsuleHandler = FinAppProcessClient.capsuleHandler
        if (capsuleHandler != null) {
            capsuleHandler.onMoreButtonClick(host.activity, host.appId, CapsuleHandler.MoreButtonClickHandler(host))
        } else {
            (host.menuController as? DefaultMenuController)?.openMoreMenu()
        }
    }

    companion object {
        private const val TAG = "PageViewImpl"
        private const val NAVIGATION_BAR_HEIGHT_DP = 44
    }
}
