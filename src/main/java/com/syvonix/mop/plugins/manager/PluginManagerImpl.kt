/*
 * Supplies a host with its API plug-ins. getPlugins builds one instance each of two location
 * plug-ins, the audio recording, map and record manager plug-ins, all bound to the given host, in
 * a fixed order that the registry relies on.
 */
package com.syvonix.mop.plugins.manager

import com.syvonix.mop.plugins.maps.apis.map.MapPlugin
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import com.syvonix.mop.plugins.sdk.api.IPluginManager

class PluginManagerImpl : IPluginManager {

    override fun getPlugins(host: Host): List<IApi> {
        FLog.d("PluginManagerImpl", "getPlugins")
        // A new list and new plug-in instances are made on every call, so nothing is shared
        // between hosts or calls.
        val plugins = mutableListOf<IApi>()
        // The maps location plug-in (chooseLocation, openLocation, choosePoi, openThirdNavi) comes
        // before the system one, whose getLocation the registry then keeps (see README).
        plugins.add(com.syvonix.mop.plugins.maps.apis.location.LocationPlugin(host))
        plugins.add(LocationPlugin(host))
        plugins.add(AudioRecordPlugin(host))
        plugins.add(MapPlugin(host))
        plugins.add(RecordManagerPlugin(host))
        return plugins
    }

    companion object {

    }
}
