/*
 * Handles the applet calls that show or hide the share menu, each reading an optional "menus"
 * array from params. Both methods start from a default list, and a non-empty array replaces it
 * with only the entries "shareAppMessage" or "shareTimeline", so unknown names are dropped. The
 * outcome is one boolean, showForwardMenuByAppletApi, on the current page's pageCore, and neither
 * method does anything if there is no current page. Both report success whatever the list holds.
 */
package com.syvonix.lib.applet.api.menu2

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty

import org.json.JSONObject

class ShareMenuApi(private val host: Host) : BaseApi(host.activity) {
    companion object {
        private const val API_SHOW_SHARE_MENU = "showShareMenu"
        private const val API_HIDE_SHARE_MENU = "hideShareMenu"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            API_SHOW_SHARE_MENU,
            API_HIDE_SHARE_MENU
        )
    }

    /**
     * Only the two names returned by apis() are dispatched, and the params object is passed
     * through unchanged.
     */
    override fun invoke(apiName: String, params: JSONObject, callback: ICallback) {
        when (apiName) {
            API_SHOW_SHARE_MENU -> showForwardMenu(params, callback)
            API_HIDE_SHARE_MENU -> hideForwardMenu(params, callback)
        }
    }

    /**
     * Default is both menus, for example when params hold no "menus" array.
     */
    private fun hideForwardMenu(params: JSONObject, callback: ICallback) {
        val menusList = arrayListOf("shareAppMessage", "shareTimeline")
        if (!params.isNullOrEmpty()) {
            params.optJSONArray("menus")?.let { array ->
                val length = array.length()
                // The list is cleared only for a non-empty array, so an empty array keeps the
                // defaults.
                if (length > 0) {
                    menusList.clear()
                }
                for (i in 0 until length) {
                    array.optString(i)?.let { menu ->
                        if (menu == "shareAppMessage" || menu == "shareTimeline") {
                            menusList.add(menu)
                        }
                    }
                }
            }
        }
        // A non-empty array with no valid names leaves the list empty, and this restores both
        // defaults.
        if (!menusList.contains("shareAppMessage") && !menusList.contains("shareTimeline")) {
            menusList.add("shareAppMessage")
            menusList.add("shareTimeline")
        }
        // The flag is cleared only when "shareAppMessage" is in the list, so ["shareTimeline"]
        // alone leaves it unchanged.
        if (menusList.contains("shareAppMessage")) {
            host.currentPage?.pageCore?.showForwardMenuByAppletApi = false
        }
        callback.onSuccess(null)
    }

    private fun showForwardMenu(params: JSONObject, callback: ICallback) {
        val menuList = arrayListOf("shareAppMessage")
        if (!params.isNullOrEmpty()) {
            params.optJSONArray("menus")?.let { array ->
                val length = array.length()
                // Unlike hide, a non-empty array with no valid names leaves the list empty and is
                // not refilled.
                if (length > 0) {
                    menuList.clear()
                }
                for (i in 0 until length) {
                    val menu = array.optString(i)
                    if (menu == "shareAppMessage" || menu == "shareTimeline") {
                        menuList.add(menu)
                    }
                }
            }
        }
        // Either valid name sets the flag, so ["shareTimeline"] turns it on, while ["foo"] gives
        // an empty list and leaves it unchanged.
        if (menuList.contains("shareAppMessage") || menuList.contains("shareTimeline")) {
            host.currentPage?.let { pageView ->
                pageView.pageCore?.showForwardMenuByAppletApi = true
            }
        }
        callback.onSuccess(null)
    }
}
