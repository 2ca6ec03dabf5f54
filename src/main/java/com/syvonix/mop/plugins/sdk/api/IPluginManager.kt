package com.syvonix.mop.plugins.sdk.api

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.host.Host

/** Gives the JS-API handlers the plug-in adds to an applet host. */
interface IPluginManager {
    fun getPlugins(host: Host): List<IApi>
}
