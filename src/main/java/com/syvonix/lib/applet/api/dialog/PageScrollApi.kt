/*
 * Handles the pageScrollTo call by scrolling the host's current page, but only after that page
 * reports it has loaded. The scroll offset is converted to pixels and passed on with the duration
 * and scrollId, and the callback gets success or failure.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.toPx

import org.json.JSONObject

internal class PageScrollApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf("pageScrollTo")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "pageScrollTo" -> scrollTo(param, callback)
        }
    }

    private fun scrollTo(param: JSONObject, callback: ICallback) {
        // An empty parameter object fails at once, before the page is looked at.
        if (param.length() < 1) {
            callback.onFail()
            return
        }
        val pageView = host.currentPage
        if (pageView?.isPageLoaded() == true) {
            // A missing scrollTop reads as 0 before conversion.
            val scrollTop = param.optInt("scrollTop").toPx(context)
            val duration = param.optInt("duration")
            val scrollId = param.optString("scrollId")
            pageView?.scrollPageTo(scrollTop, duration, scrollId)
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }
}
