package com.syvonix.lib.applet.main.host

import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.ApiRegistry
import com.syvonix.lib.applet.main.PageContainer
import com.syvonix.lib.applet.page.PageStack
import com.syvonix.lib.applet.service.AppServiceView
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.camera.ErrorReporter
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.getGSon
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

    /** The view the applet shows in: it holds the applet's layout and tells which host it is. */
    val hostView: FrameLayout = HostView()

    private inner class HostView : FrameLayout(activity), HostContainer {
        init {
            id = R.id.hostContainer
        }

        override fun getHost(): Host = this@ComponentHost
    }

    fun getComponentCallback(): ComponentCallback {
        return componentCallback
    }

    override fun isComponent(): Boolean = true

    override fun rootView(): ViewGroup = hostView

    override fun containerView(): ViewGroup = hostView.findViewById(R.id.fin_applet_container)

    /** The applet's page stack, made when the loader attaches the applet (as an applet screen's). */
    private var pageStack: PageStack? = null

    override fun getPageContainer(): PageContainer? = pageStack

    override fun sendToServiceJSBridge(event: String, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        appletHome.sendToServiceJSBridge(event, params, viewId, callback)
    }

    override fun attachApplet(apiRegistry: ApiRegistry, apisManager: ApiHost, service: AppServiceView) {
        val stack = PageStack(this, apiRegistry, service)
        containerView().addView(stack, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        pageStack = stack
    }

    // The loader's own names: shouldReplace/isTabbed are the host's preload and
    // keep-alive flags, the loader is appletHome, its state the launcher.
    fun shouldReplace() = isPreload()

    fun isTabbed() = isKeepAlive()

    /** The launch begins with the cold start, as an applet screen's does. */
    override fun onCreate() {
        super.onCreate()
        appletHome.finAppletStateManager.coldStart(error())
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
        val loader = appletHome
        // Read once before prepare; the decision below uses this earlier value even if prepare
        // makes the loader ready.
        val ready = loader.finAppletStateManager.isReady()
        if (!ready) {
            // A component records no launch of its own: the launch record the new start kept
            // pending is dropped.
            if (info.pendingRecordAppletLaunch) {
                info.pendingRecordAppletLaunch = false
            }
            // The loader's prepare is its tryReuse, which applies the new info when it can.
            loader.tryReuse(info)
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
        // A launch is pending until the launcher has loaded the applet's content.
        val shouldRunNow = ready || loader.finAppletStateManager.isLoaded()
        if (shouldRunNow) {
            task()
        } else {
            // A deferred run uses the arguments captured now, not any passed to a later call.
            loader.finAppletStateManager.addOnReadyListener(ComponentHostDeferredTask(task))
        }
    }

    /**
     * Parses appInfoJson and configJson again; a null app info or an unparsable config ends the
     * restart with no report, only a printed stack trace.
     */
    override fun restartApplet(sourceAppId: String?, pagePath: String?, query: String?) {
        FLog.d(TAG, "restartApplet pagePath:$pagePath query:$query")
        val appInfo = resumeInfo(appInfoJson, pagePath, query) ?: return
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
        // setup(config, preload): FinAppEnv keeps the settings; no member reads the flag.
        FinAppEnv.finAppConfig = finAppConfig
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
        // releaseWindow names no member of any class here; it waits, commented.
        // val isDestroyed = activity.isDestroyed
        // if (isDestroyed) {
        //     releaseWindow()
        // }
        super.onDestroy()
        // Registry entry is removed after the base teardown has run.
        HostRegistry.removeHost(appId)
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
        val host = HostRegistry.createHost(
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
        host.onCreate()
    }

    companion object {
        private const val TAG = "ComponentHost"
    }
}
