/*
 * Default URL-loading gate for applet web views: the base class allows every URL, and getInstance
 * builds a subclass by name, returning null on failure.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

open class AppletWebViewLoadHandler {

    open fun webviewCanLoadUrl(context: Context, info: FinAppInfo, url: String, callback: UrlCanLoadCallback) {
        callback.onResult(true)
    }

    companion object {
        fun getInstance(className: String?): AppletWebViewLoadHandler? {
            try {
                return className?.let {
                    Class.forName(className).newInstance() as AppletWebViewLoadHandler
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * The answer comes back through a callback, so an override can decide later instead of
     * returning a value at once.
     */
    interface UrlCanLoadCallback {
        fun onResult(canLoad: Boolean)
    }

}
