package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A native view a page shows (showNativeView) by its type: the live pusher, the live player, the
 * camera, or one the host app registers; it makes, updates and destroys its view and runs the
 * page's tasks on it.
 */
interface INativeView {

    fun onCreateView(context: Context, params: ShowNativeViewParams, channel: EventChannel): View

    fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View)

    fun onDestroyView(context: Context, nativeViewId: String, view: View)

    fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, view: View, callback: ICallback)

    /** Sends the view's events to its page. */
    interface EventChannel {
        fun send(event: String, params: Map<String, Any?>)
    }

    /** A task's result. */
    interface ICallback {
        fun onSuccess(result: Map<String, Any>)

        fun onFail(result: Map<String, Any>)
    }
}
