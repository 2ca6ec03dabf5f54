package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.rest.model.Package

internal class SuccessRunnable(
    val callback: PackageListCallback,
    private val packages: List<Package>
) : Runnable {
    /**
     * The same destroyed-activity guard and toast hiding as ErrorRunnable.
     */
    override fun run() {
        if (callback.loader.pageCore.activity.let { it.isFinishing || it.isDestroyed }) {
            return
        }
        if (callback.loadingShown.element) {
            callback.loadingShown.element = false
            callback.loader.pageCore.toastView.hide()
        }

        val service = PageCore.getAppServiceOf(callback.loader.pageCore)
        // Navigation is not marked ready here; that waits until the package script reports back.
        service.loadPackages(packages, ScriptResultCallback(this))
        // The page's html injection waits, commented: which of the packages' page-side files go
        // into the page frame, and through which of the frame's functions, no file tells (the
        // frame's own script asks for its files, loadJsFiles).
        // PageCore.injectPageHtmlOf(callback.loader.pageCore)
        PageCore.clearErrorFor(callback.loader.pageCore)
    }

}
