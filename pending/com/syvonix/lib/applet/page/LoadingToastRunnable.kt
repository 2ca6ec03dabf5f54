package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.isActivityDestroyed

internal class LoadingToastRunnable(private val callback: PackageListCallback) : Runnable {
    override fun run() {
        // A progress call that lands after teardown shows nothing.
        if (isActivityDestroyed(callback.loader.pageCore.activity)) {
            return
        }

        // The toast takes a JSON string holding only the loading title.
        callback.loader.pageCore.toastView.show(
            true, "{\"title\":\"" + callback.loader.pageCore.activity.getString(
                R.string.fin_applet_loading
            ) + "\"}"
        )
    }
}
