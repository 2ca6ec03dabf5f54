package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletHome
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * The service layer is ready: the loader is told, and the launch parameters that wait for the ready
 * service go to it ("onServiceReadyDone").
 */
class JsBridgeEventState(host: Host, private val bridge: AppletHome, private val payload: String?) :
    AbsFinAppletState(host) {

    override fun onCreate() {
        super.onCreate()
        bridge.onServiceReady()
    }
}
