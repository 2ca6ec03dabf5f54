package com.syvonix.lib.applet.modules.urlrouter

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Opens the applet an SDK router link names, `<scheme>://applet/appid/<appId>?path=<page>&apiServer=<store>`
 * (the form ShortcutHelper writes), through the SDK's own start. Other links are left alone.
 */
class UrlRouterAgent(private val context: Context, private val scheme: String) {
    fun route(url: String) {
        if (!url.startsWith(scheme, ignoreCase = true)) return
        val uri = Uri.parse(url)
        val segments = uri.pathSegments
        if (uri.host != "applet" || segments.size < 2 || segments[0] != "appid") return
        val startParams = uri.getQueryParameter("path")?.let { FinAppInfo.StartParams(it) }
        FinAppClient.appletApiManager.startApplet(context, uri.getQueryParameter("apiServer"), segments[1], null, startParams, null)
    }
}
