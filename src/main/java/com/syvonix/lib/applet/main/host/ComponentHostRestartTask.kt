/*
 * Swaps a component host for a new one in the same parent view, built from the launch arguments
 * this task holds. ComponentHost.onNewStart runs it at once when the loader is ready or loaded,
 * and otherwise defers it through ComponentHostDeferredTask.
 */
package com.syvonix.lib.applet.main.host

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.camera.ErrorReporter
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.sdk.component.ComponentCallback

internal class ComponentHostRestartTask(
    private val host: ComponentHost,
    private val activity: FragmentActivity,
    private val info: FinAppInfo,
    private val shouldReplace: Boolean,
    private val isTabbed: Boolean,
    private val pages: List<String>?,
    private val error: Error?,
    private val configJson: String,
    private val appInfoJson: String,
    private val componentCallback: ComponentCallback
) : () -> Unit {

    override fun invoke() {
        val parent = host.hostView.parent
        // A host view that is in no layout leaves nowhere to put the new host, so the error is
        // reported and nothing changes.
        if (parent == null) {
            ErrorReporter.report("null cannot be cast to non-null type android.view.ViewGroup")
            return
        }
        val newParent = parent as ViewGroup
        // Detaching comes first: it also removes the lifecycle fragment, and the old view leaves
        // the parent before the new host's view is added.
        host.detachHost(newParent)
        host.attachHost(
            newParent,
            activity,
            info,
            shouldReplace,
            isTabbed,
            pages,
            error,
            configJson,
            appInfoJson,
            componentCallback
        )
    }
}
