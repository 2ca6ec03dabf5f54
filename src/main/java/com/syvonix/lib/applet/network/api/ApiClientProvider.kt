package com.syvonix.lib.applet.network.api

import com.syvonix.lib.applet.network.ApiClientManager

/**
 * The store's Retrofit services: [getApi] on the plain `/api/v1/mop/` client, [getEncryptApi] on
 * the `/api/v2/mop/` client that serves encrypted replies.
 */
object ApiClientProvider {
    @JvmStatic
    fun getApi(): StoreApi = ApiClientManager.getApiClient().create(StoreApi::class.java)

    @JvmStatic
    fun getEncryptApi(): StoreApi = ApiClientManager.getMopClient().create(StoreApi::class.java)
}
