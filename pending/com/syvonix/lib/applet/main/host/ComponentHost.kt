package com.syvonix.lib.applet.main.host

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.camera.ErrorReporter
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.ActivityWindowUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.component.ComponentCallback

/**
 * 小程序Host对象
 */
class ComponentHost(
    activity: FragmentActivity,
    info: FinAppInfo,
    shouldReplace: Boolean,
    isTabbed: Boolean,
    pages: List<String>,
    tabs: List<String>,
    dependencies: List<String>?,
    error: Error?,
    private val configJson: String,
    private val appInfoJson: String,
    private val componentCallback: ComponentCallback
) : Host(
    activity,
    info,
    shouldReplace,
    isTabbed,
    pages,
    tabs,
    dependencies,
    error
) {

    fun getComponentCallback(): ComponentCallback {
        return componentCallback
    }

    /**
     * Rebuilds this host with new launch data. Runs now if the loader was ready or no launch is
     * pending; otherwise waits for the loader's ready signal.
     */
    fun onNewStart(
        activity: FragmentActivity,
        info: FinAppInfo,
        shouldReplace: Boolean,
        isTabbed: Boolean,
        pages: List<String>?,
        error: Error?,
        configJson: String,
        appInfoJson: String,
        componentCallback: ComponentCallback
    ) {
        FLog.d(TAG, "onNewStart")
        val loader = getLoader()
        // Read once before prepare; the decision below uses this earlier value even if prepare
        // makes the loader ready.
        val ready = loader.getState().isReady()
        if (!ready) {
            // A pending launch record is cleared before preparing again with the new info.
            if (info.pendingRecordAppletLaunch) {
                clearPendingLaunch()
            }
            val result = loader.prepare(info)
            applyConfig(result)
        }
        val task = ComponentHostRestartTask(
            this,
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
        val shouldRunNow = ready || !isLaunchPending()
        if (shouldRunNow) {
            task()
        } else {
            // A deferred run uses the arguments captured now, not any passed to a later call.
            loader.getState().addOnReadyListener(ComponentHostDeferredTask(task))
        }
    }

    /**
     * Parses appInfoJson and configJson again; a null app info or an unparsable config ends the
     * restart with no report, only a printed stack trace.
     */
    override fun restartApplet(sourceAppId: String?, pagePath: String?, query: String?) {
        FLog.d(TAG, "restartApplet pagePath:$pagePath query:$query")
        val appInfo = loadAppInfo(appInfoJson, pagePath, query) ?: return
        val finAppConfig =
            try {
                getGSon().fromJson(configJson, FinAppConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        // With no parent there is nowhere to reattach, so the restart stops after reporting.
        val parent = hostView.parent
        if (parent == null) {
            ErrorReporter.report("null cannot be cast to non-null type android.view.ViewGroup")
            return
        }
        val newParent = parent as ViewGroup
        // The old view leaves the parent before environment setup and before the new host is added
        // to that same parent.
        detachHost(newParent)
        FinAppEnv.setup(finAppConfig, shouldReplace())
        attachHost(
            newParent,
            activity,
            appInfo,
            shouldReplace(),
            isTabbed(),
            pages(),
            error(),
            configJson,
            appInfoJson,
            componentCallback
        )
    }

    override fun onDestroy() {
        // The window is released only when the activity is already destroyed.
        val isDestroyed = ActivityWindowUtils.isActivityDestroyed(activity)
        if (isDestroyed) {
            releaseWindow()
        }
        super.onDestroy()
        // Registry entry is removed after the base teardown has run.
        HostRegistry.instance.removeHost(appId)
    }

    /**
     * The lifecycle fragment is removed even when the view has no parent and the method returns
     * early.
     */
    fun detachHost(newParent: ViewGroup? = null) {
        activity.supportFragmentManager.let {
            val fragment =
                it.findFragmentByTag("lifecycle_host_fragment_tag")
            if (fragment != null && fragment is LifecycleFragment) {
                // commit() is asynchronous, so the fragment may still be attached when the view is
                // removed below.
                it.beginTransaction().remove(fragment).commit()
            }
        }
        val newParentView = if (newParent != null) {
            newParent
        } else {
            val parent = hostView.parent
            if (parent == null) {
                ErrorReporter.report("null cannot be cast to non-null type android.view.ViewGroup")
                return
            }
            parent as ViewGroup
        }
        newParentView.removeView(hostView)
    }

    /**
     * Creates a fresh host through the registry instead of reusing this one.
     */
    internal fun attachHost(
        newParent: ViewGroup,
        activity: FragmentActivity,
        info: FinAppInfo,
        shouldReplace: Boolean,
        isTabbed: Boolean,
        pages: List<String>?,
        error: Error?,
        configJson: String,
        appInfoJson: String,
        componentCallback: ComponentCallback
    ) {
        val host = HostRegistry.instance.createHost(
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
        // The view is in the hierarchy before initialize runs.
        newParent.addView(host.hostView)
        host.initialize()
    }

    companion object {
        private const val TAG = "ComponentHost"
    }
}
