/*
 * Runs on the UI thread after a package load fails. It does nothing if the activity is finishing
 * or destroyed; otherwise it hides the loading toast if it is shown and sets the page error.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.nullToEmpty

internal class ErrorRunnable(
    private val callback: PackageListCallback,
    private val code: Int,
    private val error: String?
) : Runnable {
    override fun run() {
        if (callback.loader.pageCore.activity.let { it.isFinishing || it.isDestroyed }) {
            return
        }

        // The shared flag is cleared here, so a later success or error runnable does not hide the
        // toast a second time.
        if (callback.loadingShown.element) {
            callback.loadingShown.element = false
            callback.loader.pageCore.toastView.hide()
        }

        val pageNotFound: String = callback.loader.pageCore.activity.getString(
            R.string.fin_applet_page_not_found
        )
        val message = if (error != pageNotFound) error.nullToEmpty() else pageNotFound

        PageCore.setErrorOf(callback.loader.pageCore, code, message)
    }
}
