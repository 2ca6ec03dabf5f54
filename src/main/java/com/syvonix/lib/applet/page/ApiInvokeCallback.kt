package com.syvonix.lib.applet.page

/**
 * What the applet's page APIs ask of the page that shows them (written from its callers: the tab
 * bar, the more menu, orientation, the same-layer video and the console): the page's tab bar, its
 * layout after a fullscreen or orientation change, and its more button. PageViewImpl implements it.
 */
interface ApiInvokeCallback {

    val pageCore: PageCore

    /** The tab bar's height as it is drawn (0 when the page shows none). */
    val realTabBarHeight: Int

    /** Whether this page is one of the app config's tab bar pages. */
    fun isTabBarPage(): Boolean

    fun isTabBarOnTop(): Boolean

    /** Sets the badge of tab [index]; a null [text] removes it. */
    fun setTabBarBadge(index: Int, text: String?)

    fun setTabBarItem(index: Int, text: String?, iconPath: String, selectedIconPath: String)

    fun setTabBarStyle(color: String, selectedColor: String, backgroundColor: String, borderStyle: String)

    fun setTabBarRedDot(index: Int, show: Boolean)

    fun setTabBarVisible(visible: Boolean, animation: Boolean)

    fun refreshLayout()

    fun refreshOrientation()

    /** The relayout that runs after a video went full screen. */
    fun fullscreenRelayoutTask(): Runnable

    fun clearFullscreenState()

    fun restoreLayout()

    fun updateLayout(isKeepPosition: Boolean, allowInterceptTouch: Boolean)

    /** The capsule's more button was pressed. */
    fun onMoreClick()
}
