/*
 * Base for applet states that work through a Host. Most properties are getters that re-read the
 * host or its appletHome on every access, while the info loader, capsule view and Gson are built
 * once on first use. launch stores the app info and refreshes the host on the UI thread. The
 * loading page is shown over, and hidden from, the host's root view.
 */
package com.syvonix.lib.applet.main.state

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.PageContainer
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletHome
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.appletinfo.FinAppDownloader
import com.syvonix.lib.applet.appletinfo.AppletInfoLoader
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Objects

abstract class AbsFinAppletState(val host: Host) : AppletState {

    companion object {
        private const val TAG = "AbsFinAppletState"
    }

    /**
     * Captured once at construction, unlike the getters below.
     */
    val activity: Activity = host.activity
    /**
     * Fails on first access if the activity has no application.
     */
    internal val finAppInfoManager: AppletInfoLoader by lazy {
        AppletInfoLoader(
            Objects.requireNonNull(activity.application),
            finAppConfig,
            finStoreConfig
        )
    }
    /**
     * Null unless the host is an AppHost.
     */
    internal val capsuleView: CapsuleView? by lazy {
        if (host is AppHost) {
            host.capsuleView
        } else {
            null
        }
    }

    open fun onCreate() {
        FLog.d(TAG, "$name onCreate")
    }

    open fun onDestroy() {
        FLog.d(TAG, "$name onDestroy")
    }

    /**
     * callback runs right away: from the UI thread the refresh has already happened, but from
     * another thread it may still be pending.
     */
    fun launch(info: FinAppInfo, callback: () -> Unit) {
        host.finAppInfo = info
        activity.runOnUiThread {
            host.refresh()
            if (host is AppHost) {
                host.updateTaskDescription()
            }
        }
        callback()
    }

    val appConfig get() = host.appConfig

    val appletHome: AppletHome get() = host.appletHome

    internal val service: AppServiceView get() = appletHome.appService

    val eventQueue get() = appletHome.finAppletStateManager

    val finContext get() = host.finContext

    val finAppConfig get() = host.finAppConfig

    val finStoreConfig get() = host.finStoreConfig

    val infoManager: FinAppDownloader get() = appletHome.finAppDownloader

    val finAppInfo get() = host.finAppInfo

    val loadingPage get() = host.loadingPage

    fun storeApplet(applet: FinApplet) {
        infoManager.cleanOldArchives(applet)
    }

    /** The loading page shows over the applet's pages (added to the root view when it is in none). */
    fun showLoadingPage() {
        loadingPage?.let {
            it.visibility = View.VISIBLE
            if (it.parent == null) lifecycleListener.addView(it)
        }
    }

    /**
     * The view is hidden now but detached later on the main thread, and only if it is still GONE,
     * so a show in between keeps it attached.
     */
    fun hideLoadingPage() {
        loadingPage?.let {
            it.visibility = View.GONE
            MainThreadHandler.getHandler().post {
                if (it.visibility == View.GONE) (it.parent as? ViewGroup)?.removeView(it)
            }
        }
    }

    val lifecycleListener: ViewGroup get() = host.rootView()

    internal val gson: Gson by lazy {
        GsonBuilder().create()
    }

    /**
     * Resolved through AppletState.RESOLVER on each call.
     */
    override fun getName(): String = AppletState.RESOLVER.resolve(this)

    init {
        FLog.d(TAG, "${javaClass.simpleName} init")
    }
}
