package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.api.network.NetworkConfigHandlerHolder
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.sdk.api.NetWorkAPI
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Applies the host app's network config handler (`FinAppConfig.netWorkConfigHandlerClass`) to a
 * client of one network API: its socket factory, proxy selector and DNS answers, where the handler
 * takes that API over. Without a handler the builder is left as it is.
 */
object OkHttpConfigurer {
    @JvmStatic
    fun configure(builder: OkHttpClient.Builder, config: FinAppConfig, api: NetWorkAPI): OkHttpClient.Builder {
        val handler = NetworkConfigHandlerHolder.loadHandler(config.netWorkConfigHandlerClass)
        if (handler == null || !handler.isAPIDelegated(api)) return builder
        handler.socketFactory?.let { builder.socketFactory(it) }
        handler.proxySelector?.let { builder.proxySelector(it) }
        builder.dns { hostname -> handler.getInetAddressFromDNS(hostname) ?: Dns.SYSTEM.lookup(hostname) }
        return builder
    }
}
