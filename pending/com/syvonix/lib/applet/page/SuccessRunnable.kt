package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.modules.ext.isActivityDestroyed
import com.syvonix.lib.applet.rest.model.Package

internal class SuccessRunnable(
    val callback: PackageListCallback,
    private val packages: List<Package>
) : Runnable {
    /**
     * The same destroyed-activity guard and toast hiding as ErrorRunnable.
     */
    override fun run() {
        if (isActivityDestroyed(callback.loader.pageCore.activity)) {
            return
        }
        if (callback.loadingShown.element) {
            callback.loadingShown.element = false
            callback.loader.pageCore.toastView.hide()
        }

        val service = PageCore.getAppServiceOf(callback.loader.pageCore)
        // Navigation is not marked ready here; that waits until the package script reports back.
        service.loadPackages(packages, ScriptResultCallback(this))
        PageCore.injectPageHtmlOf(callback.loader.pageCore)
        PageCore.clearErrorFor(callback.loader.pageCore)
    }

}
