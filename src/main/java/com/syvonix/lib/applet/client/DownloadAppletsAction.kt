/*
 * Runs inside an AsyncContext of FinAppManager and downloads the given applets only after
 * framework info has been fetched with the store's config. A fetch error goes straight to the
 * caller's callback. On success the same callback is handed to FinStore.downloadApplets, so the
 * caller hears either the fetch error or the download's result.
 */
package com.syvonix.lib.applet.client

import android.content.Context

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.FrameworkInfo

internal class DownloadAppletsAction(
    private val finStore: FinStore,
    private val context: Context,
    private val appIds: MutableList<String>,
    private val isBatchDownloadApplets: Boolean,
    private val callback: FinSimpleCallback<*>
) : Function1<AsyncContext<FinAppManager>, Unit> {
    override fun invoke(t: AsyncContext<FinAppManager>) {
        finStore.frameworkApi.getFramework(finStore.getFinStoreConfig(),
            object :
                FinSimpleCallback<FrameworkInfo>() {
                override fun onError(code: Int, msg: String?) {
                    callback.onError(code, msg)
                }

                // The fetched FrameworkInfo itself is not used; it only gates the download.
                override fun onSuccess(t: FrameworkInfo) {
                    finStore.downloadApplets(
                        context,
                        appIds,
                        isBatchDownloadApplets,
                        callback
                    )

                }
            })
    }

}
