package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.MainThreadHandler

class ColdStartState(host: Host) : ObviNexAppletHost(host) {
    override
    fun onCreate() {
        super.onCreate()
        // Posted, so it runs after onCreate returns. The cast throws ClassCastException inside the
        // posted block if activity2 is not a FinAppHomeActivity.
        MainThreadHandler.getHandler().post {
            GameController.getInstance(activity2 as FinAppHomeActivity).start()
            eventQueue.reportStarted(
                "cold_start",
                "",
                null
            )
        }
    }
}
