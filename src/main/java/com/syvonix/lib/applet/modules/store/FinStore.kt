package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.client.FinStoreConfig

/** One applet store the SDK was started with. */
class FinStore(private val finStoreConfig: FinStoreConfig) {
    fun getFinStoreConfig(): FinStoreConfig = finStoreConfig

    /** The store's key among the SDK's stores: its name. */
    val storeKey: String
        get() = finStoreConfig.storeName
}
