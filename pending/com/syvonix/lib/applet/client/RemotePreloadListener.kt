/*
 * Receives framework info during a remote applet launch. On success it asks the FinStore to
 * preload that framework for the applet, and a RemotePreloadFinishCallback built from this
 * listener resumes the launch when the preload ends. On error it skips preloading and resumes the
 * launch directly through dispatchToRemote.
 */
package com.syvonix.lib.applet.client

import android.content.Context

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.component.ComponentCallback

internal class RemotePreloadListener(
    val manager: FinAppManager,
    val finStore: FinStore,
    val context: Context,
    private val appId: String,
    private val offlineAppletPath: String?,
    val request: RemoteFinAppletRequest,
    val callback: FinCallback<*>,
    val componentCallback: ComponentCallback
) : FinCallback<FrameworkInfo> {
    override fun onError(code: Int, msg: String) {
        manager.dispatchToRemote(
            false,
            context,
            request,
            callback,
            componentCallback
        )
    }

    override fun onProgress(code: Int, msg: String) {
        // 获取框架信息进度回调
    }

    /**
     * offlineAppletPath is force-unwrapped, so this path needs a non-null offline applet path or
     * it throws NullPointerException.
     */
    override fun onSuccess(t: FrameworkInfo) {
        // 进行框架预加载
        finStore.preloadFramework(
            context,
            appId,
            t,
            offlineAppletPath!!,
            RemotePreloadFinishCallback(this)
        )
    }

}
