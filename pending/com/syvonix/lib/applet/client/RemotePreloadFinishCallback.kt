/*
 * Receives the outcome of a framework preload and, whether it fails or succeeds, resumes the
 * stored launch by passing the listener's context, request and callbacks to dispatchToRemote with
 * false as the first argument.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.FinCallback

internal class RemotePreloadFinishCallback(private val outer: RemotePreloadListener) :
    FinCallback<String> {
    override fun onError(code: Int, msg: String) {
        // 框架预加载失败
        outer.manager.dispatchToRemote(
            false,
            outer.context,
            outer.request,
            outer.callback,
            outer.componentCallback
        )
    }

    /**
     * Progress updates are ignored.
     */
    override fun onProgress(code: Int, msg: String) {
        // 预加载进度回调
    }

    override fun onSuccess(t: String) {
        // 框架预加载成功
        outer.manager.dispatchToRemote(
            false,
            outer.context,
            outer.request,
            outer.callback,
            outer.componentCallback
        )
    }
}
