/*
 * Shows the loading toast on the UI thread unless the activity is finishing or destroyed, passing
 * a JSON title built from a string resource.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.R

internal class LoadingToastRunnable(private val callback: PackageListCallback) : Runnable {
    override fun run() {
        if (callback.loader.pageCore.activity.let { it.isFinishing || it.isDestroyed }) {
            return
        }

        callback.loader.pageCore.toastView.show(
            true, "{\"title\":\"" + callback.loader.pageCore.activity.getString(
                R.string.fin_applet_loading
            ) + "\"}"
        )
    }
}
