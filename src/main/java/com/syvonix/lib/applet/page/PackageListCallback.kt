/*
 * Bridges package-loading results to the UI thread, where the success and error runnables finish
 * the load.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import kotlin.jvm.internal.Ref

internal class PackageListCallback(
    val loader: PackageLoader,
    val loadingShown: Ref.BooleanRef
) : FinCallback<List<Package>> {
    override fun onSuccess(packages: List<Package>) {
        loader.pageCore.activity.runOnUiThread(SuccessRunnable(this, packages))
    }

    override fun onError(code: Int, error: String?) {
        loader.pageCore.activity.runOnUiThread(ErrorRunnable(this, code, error))
    }

    /**
     * Only the first progress report posts the loading toast; the flag stays set until a success
     * or error runnable hides the toast.
     */
    override fun onProgress(status: Int, info: String?) {
        if (!loadingShown.element) {
            loadingShown.element = true
            loader.pageCore.activity.runOnUiThread(LoadingToastRunnable(this))
        }
    }
}
