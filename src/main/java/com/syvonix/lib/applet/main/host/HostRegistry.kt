/*
 * Keeps one ComponentHost per app ID, so hosts built in createHost can later be found or dropped
 * by that ID. The map is a WeakHashMap, created only on first access through the lazy delegate, so
 * its keys are held weakly.
 */
package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import java.util.WeakHashMap

internal object HostRegistry {

    private val hostMapLazy = lazy { WeakHashMap<String, ComponentHost>() }

    private val hostMap by hostMapLazy

    fun createHost(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        preload: Boolean,
        keepAlive: Boolean,
        pages: List<String>?,
        error: Error?,
        configJson: String,
        appInfoJson: String,
        callback: ComponentCallback
    ): ComponentHost {
        // The two API-name lists are copied with toList when the host is built, so extension APIs
        // registered later are not in this host's lists.
        val host = ComponentHost(
            activity,
            finAppInfo,
            preload,
            keepAlive,
            FinAppClient.extensionApiManager.registeredApis.keys.toList(),
            FinAppClient.extensionWebApiManager.registeredApis.keys.toList(),
            pages,
            error,
            configJson,
            appInfoJson,
            callback
        )
        // Creating a host for an app ID already present replaces the earlier entry.
        hostMap[host.appId] = host
        return host
    }

    fun getHost(appId: String): ComponentHost? {
        return hostMap[appId]
    }

    fun removeHost(appId: String): ComponentHost? {
        // Returns the removed host, or null when none was stored for that ID.
        return hostMap.remove(appId)
    }

}
