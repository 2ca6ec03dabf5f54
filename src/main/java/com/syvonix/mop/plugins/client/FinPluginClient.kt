/*
 * Exposes one lazily created PluginManagerImpl as the shared plugin manager, built on first
 * access.
 */
package com.syvonix.mop.plugins.client

import com.syvonix.mop.plugins.manager.PluginManagerImpl
import com.syvonix.mop.plugins.sdk.api.IPluginManager

object FinPluginClient {
    val pluginManager: IPluginManager by lazy {
        PluginManagerImpl()
    }
}
