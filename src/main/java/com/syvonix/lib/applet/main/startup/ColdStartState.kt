package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainThreadHandler

class ColdStartState(host: Host) : AbsFinAppletState(host) {
    override
    fun onCreate() {
        super.onCreate()
        // Posted, so it runs after onCreate returns. The cast throws ClassCastException inside the
        // posted block if activity is not a FinAppHomeActivity.
        MainThreadHandler.getHandler().post {
            GameController.getInstance(activity as FinAppHomeActivity).start()
            eventQueue.finishLaunch(
                "cold_start",
                "",
                null
            )
        }
    }
}
