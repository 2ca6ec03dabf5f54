/*
 * Routes tab bar calls from the applet to the current page, used through its ApiInvokeCallback
 * interface, which carries out each change. invoke first rejects the call in three cases: there is
 * no page, the page's app config declares a custom tab bar, or the page is not a tab bar page.
 * Only after those checks is the event dispatched. Calls aimed at one tab go through runWithIndex,
 * which checks the index and reports the result. Style and visibility calls report success without
 * any check.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.ApiInvokeCallback

import org.json.JSONObject

internal class TabBarApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf(
                "setTabBarBadge",
                "removeTabBarBadge",
                "showTabBarRedDot",
                "hideTabBarRedDot",
                "showTabBar",
                "hideTabBar",
                "setTabBarStyle",
                "setTabBarItem"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val pageView = host.currentPage
        if (pageView == null) {
            fail(callback, "not TabBar page")
            return
        }
        // Every tab bar operation below is reached through this interface view of the page.
        val controller = pageView as ApiInvokeCallback
        // The custom tab bar check runs before the tab bar page check, so its message is the one
        // reported when both apply.
        if (pageView.appConfig.isCustomTabBar) {
            fail(callback, "custom TabBar")
            return
        }
        if (!controller.isTabBarPage()) {
            fail(callback, "not TabBar page")
            return
        }

        when (event) {
            "setTabBarBadge" -> {
                setBadge(controller, param, callback)
            }
            "removeTabBarBadge" -> {
                removeBadge(controller, param, callback)
            }
            "showTabBarRedDot" -> {
                setRedDot(controller, param, callback, true)
            }
            "hideTabBarRedDot" -> {
                setRedDot(controller, param, callback, false)
            }
            "showTabBar" -> {
                setVisible(controller, param, callback, true)
            }
            "hideTabBar" -> {
                setVisible(controller, param, callback, false)
            }
            "setTabBarStyle" -> {
                setTabStyle(controller, param, callback)
            }
            "setTabBarItem" -> {
                setTabItem(controller, param, callback)
            }
        }
    }

    /**
     * Runs function only when index is present and non-negative, then reports success. A missing
     * or negative index fails without calling it, and no upper bound is checked here. For index 2,
     * function(2) runs and then onSuccess(null) is sent.
     */
    private fun runWithIndex(param: JSONObject, callback: ICallback, function: (Int) -> Unit) {
        if (param.has("index")) {
            val index = param.getInt("index")
            if (index < 0) {
                callback.onFail()
                return
            }
            function(index)
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }

    }

    private fun setBadge(controller: ApiInvokeCallback,
                         param: JSONObject,
                         callback: ICallback) {
        runWithIndex(param, callback) { index ->
            val text = param.optString("text")
            controller.setTabBarBadge(index, text)
        }

    }

    /**
     * Removing a badge reuses setTabBarBadge with a null text.
     */
    private fun removeBadge(controller: ApiInvokeCallback, param: JSONObject, callback: ICallback) {
        runWithIndex(param, callback) { index ->
            controller.setTabBarBadge(index, null)
        }
    }

    private fun setTabItem(controller: ApiInvokeCallback, param: JSONObject, callback: ICallback) {
        runWithIndex(param, callback) { index ->
            val text = if (param.has("text")) param.optString("text") else null
            controller.setTabBarItem(index, text, param.optString("iconPath"), param.optString("selectedIconPath"))
        }
    }

    /**
     * No index is needed here, and absent style keys are passed through optString as empty
     * strings.
     */
    private fun setTabStyle(controller: ApiInvokeCallback, param: JSONObject, callback: ICallback) {
        controller.setTabBarStyle(param.optString("color")
                , param.optString("selectedColor")
                , param.optString("backgroundColor")
                , param.optString("borderStyle"))
        callback.onSuccess(null)
    }

    private fun setRedDot(controller: ApiInvokeCallback, param: JSONObject, callback: ICallback, show: Boolean) {
        runWithIndex(param, callback) { index ->
            controller.setTabBarRedDot(index, show)
        }
    }

    private fun setVisible(controller: ApiInvokeCallback, param: JSONObject, callback: ICallback, show: Boolean) {
        // animation is false when the key is absent.
        controller.setTabBarVisible(show, param.optBoolean("animation"))
        callback.onSuccess(null)
    }

}
