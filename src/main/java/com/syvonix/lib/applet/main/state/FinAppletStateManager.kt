/*
 * Tracks an applet's launch as one current state plus the state before it, implementing
 * AppletLauncher for the host. Most launcher callbacks build a fresh AppletState, log the move,
 * store the state being left as previous, install the new one and call its onCreate. Three flags
 * record progress: ready, serviceLoaded and contentLoaded. Setting ready also runs the queued
 * ready listeners, and the main-looper timer armed by startServiceTimeout reads ready and
 * serviceLoaded to decide whether to fail the launch. transitionState swaps in progress states for
 * download, unzip and info events without touching previousState or calling onCreate.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.backgroundfetch.BackgroundFetchInitializer
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.loader.AppletHome
import com.syvonix.lib.applet.main.domaincrt.AppletPreloader
import com.syvonix.lib.applet.main.domaincrt.DownloadAppletState
import com.syvonix.lib.applet.main.domaincrt.DownloadFrameworkState
import com.syvonix.lib.applet.main.domaincrt.DownloadPackageState
import com.syvonix.lib.applet.main.domaincrt.GetAppletInfoState
import com.syvonix.lib.applet.main.domaincrt.GetFrameworkInfoState
import com.syvonix.lib.applet.main.domaincrt.LocalAppletLoader
import com.syvonix.lib.applet.main.domaincrt.NormalDownloadState
import com.syvonix.lib.applet.main.domaincrt.RemoteAppletLoader
import com.syvonix.lib.applet.main.domaincrt.UnzipAppletState
import com.syvonix.lib.applet.main.domaincrt.UnzipFrameworkState
import com.syvonix.lib.applet.main.domaincrt.UnzipPackageState
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.startup.AppInfoLoadState
import com.syvonix.lib.applet.main.startup.ColdStartState as GameLoadState
import com.syvonix.lib.applet.main.startup.JsBridgeEventState
import com.syvonix.lib.applet.main.startup.PageLaunchState
import com.syvonix.lib.applet.main.startup.ServiceLoadState
import com.syvonix.lib.applet.main.startup.ServiceStartState
import com.syvonix.lib.applet.main.state.idle.IdleState
import com.syvonix.lib.applet.main.state2.ErrorState
import com.syvonix.lib.applet.main.state2.FailureState
import com.syvonix.lib.applet.main.state2.LaunchState
import com.syvonix.lib.applet.main.coldstart.ColdStartState
import com.syvonix.lib.applet.main.coldstart.HotLaunchPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logAppletStatus
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageCore

class FinAppletStateManager(private val host: Host) : AppletLauncher {

    /**
     * Set to true by onServiceReady. Together with ready, it keeps the service timeout from
     * failing the launch.
     */
    private var serviceLoaded = false
    private var ready = false

    /**
     * Callbacks queued by addOnReadyListener. They run once and are dropped on setReady(true). A
     * listener added while ready is already true waits until setReady(true) is called again.
     */
    private val readyListeners = mutableListOf<() -> Unit>()
    private var contentLoaded = false

    /**
     * The handler holding the pending service timeout. It is null before startServiceTimeout arms
     * a timer and after cancelServiceTimeout.
     */
    private var timeoutHandler: Handler? = null

    /**
     * Volatile so that a read on another thread, such as the timeout callback on the main looper,
     * sees the latest assignment. Both fields start as IdleState for the same host.
     */
    @Volatile
    private var currentState: AppletState = IdleState(host)

    @Volatile
    private var previousState: AppletState = IdleState(host)

    init {
        FLog.d(TAG, "currentFinAppletState is ${currentState.name}")
    }

    override fun onServiceStart(home: AppletHome, appJson: String?) {
        // If the activity is unavailable, the call is dropped with no state change and no timeout
        // release.
        if (host.activity.isFinishing || host.activity.isDestroyed) {
            return
        }
        val state = ServiceStartState(host, home, appJson)
        logAppletStatus(host.appId, currentState, state)
        // This must run before setCurrentState. Afterwards currentState already holds the new
        // state, and previousState would end up equal to it.
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        // This runs every queued ready listener after the new state's onCreate has finished.
        setReady(true)
        // Reaching service start ends the load timeout, so the timer armed by
        // startServiceTimeout() is cancelled here, after ready has been set.
        cancelServiceTimeout()
    }

    /**
     * Uses the same activity guard as onServiceStart, so a call after the activity finishes
     * changes nothing and leaves any timer armed.
     */
    override fun onServiceReady(home: AppletHome, payload: String?) {
        if (host.activity.isFinishing || host.activity.isDestroyed) {
            return
        }
        val state = JsBridgeEventState(host, home, payload)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        // isServiceLoaded() reports this flag, and the timeout check in startServiceTimeout() reads
        // it.
        setServiceLoaded(true)
        cancelServiceTimeout()
    }

    /**
     * Unlike the service callbacks, this has no activity check. The error may be null and is
     * passed to ColdStartState unchanged.
     */
    override fun coldStart(error: Error?) {
        val state = ColdStartState(host, error)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun start(applet: FinApplet, listener: EventListener) {
        // Skipped entirely, leaving the current state in place, when a forced update is pending or
        // an appRunId is already set, meaning non-null and non-empty.
        if (host.finAppInfo.isForceUpdate || !host.finAppInfo.appRunId.isNullOrEmpty()) {
            return
        }
        val state = AppletPreloader(host, applet, listener)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun loadRemote(listener: EventListener) {
        val state = RemoteAppletLoader(host, listener)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun loadLocal(listener: EventListener) {
        val state = LocalAppletLoader(host, listener)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun restore(applet: FinApplet, listener: EventListener) {
        val state = AppInfoLoadState(host, applet, listener)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    /**
     * A null applet is accepted and handed to NormalDownloadState as is.
     */
    override fun downloadApplet(applet: FinApplet?, listener: EventListener) {
        val state = NormalDownloadState(host, applet, listener)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun launchPage(relaunch: Boolean) {
        val state = PageLaunchState(host, relaunch)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    override fun startServiceTimeout() {
        // The timer is armed only for applets or components, and only while no failure is
        // recorded. Otherwise nothing happens, and any timer armed earlier keeps running.
        if ((host.finAppInfo.isApplet || host.finAppInfo.isComponent) && currentState !is FailureState) {
            // Clears an earlier timer so that at most one timeout is pending through this field.
            timeoutHandler?.removeCallbacksAndMessages(null)
            // Bound to the main looper, so the check below runs on the main thread whatever thread
            // armed it.
            val handler = Handler(Looper.getMainLooper())
            // Fails the launch if the service has not loaded within the timeout
            handler.postDelayed({
                val activity = host.activity
                if (activity.isFinishing || activity.isDestroyed) {
                    return@postDelayed
                }

                // The timeout fails the launch only if neither onServiceReady (serviceLoaded)
                // nor onServiceStart (ready) has run and no failure is recorded yet.
                if (!isServiceLoaded() && !isReady() && currentState !is FailureState) {
                    FLog.e(TAG, "service load timeout!")
                    // The error carries code 13010 and the localized timeout text. failWithRetry
                    // gets retryable set to false.
                    val error = Error(
                        13010,
                        "",
                        activity.getString(R.string.fin_applet_service_timeout)
                    )
                    failWithRetry(error, false)
                }
            }, 10 * 1000L)
            timeoutHandler = handler
        }
    }

    override fun cancelServiceTimeout() {
        // A null token removes every pending callback on this handler. Clearing the field makes a
        // second cancel a no-op.
        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler = null
    }

    /**
     * Each recognised event string maps to a new progress state. An unrecognised event resolves to
     * the current state object, so the comparison below fails and nothing is logged or set.
     */
    override fun transitionState(event: String) {
        FLog.d(TAG, "transitionState event=$event")
        val currentState = getCurrentState()
        val newState = when (event) {
            "download_sub_package_start" -> DownloadPackageState(host)
            "download_framework_start" -> DownloadFrameworkState(host)
            "download_applet_start" -> DownloadAppletState(host)
            "unzip_framework_start" -> UnzipFrameworkState(host)
            "unzip_sub_package_start" -> UnzipPackageState(host)
            "unzip_applet_start" -> UnzipAppletState(host)
            "get_framework_info_start" -> GetFrameworkInfoState(host)
            "get_applet_info_start" -> GetAppletInfoState(host)
            else -> {
                currentState
            }
        }
        // Only setCurrentState is called here. previousState keeps the state left by the last full
        // transition, and onCreate is never run for these progress states.
        if (currentState != newState) {
            logAppletStatus(host.appId, currentState, newState)
            setCurrentState(newState)
        }
    }

    /**
     * While the current state is already a FailureState, any further call returns at once, so the
     * first failure stays in place until some other transition replaces it.
     */
    override fun failWithRetry(error: Error, retryable: Boolean) {
        val currentState = getCurrentState()
        if (currentState is FailureState) {
            return
        }

        val state = FailureState(host, error, retryable)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        // Marks content as loaded, so isLoaded reports true once a launch has failed as well as
        // when it succeeds.
        setContentLoaded(true)
    }

    override fun showHotLaunch(restart: () -> Unit) {
        val state = HotLaunchPage(host, restart)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    /**
     * Unlike failWithRetry, this has no guard against an existing ErrorState, so each call creates
     * a new one.
     */
    override fun fail(page: PageCore, error: Error) {
        // The state being left is handed to ErrorState before setCurrentState replaces it below.
        val state = ErrorState(currentState, page, error)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        setContentLoaded(true)
    }

    override fun finishLaunch(launchType: String, pagePath: String, webViewId: Int?) {
        // Component hosts are told the content has loaded before the LaunchState is installed.
        if (host is ComponentHost) {
            host.getComponentCallback().onContentLoaded()
        }

        val state = LaunchState(host, launchType, pagePath, webViewId)
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
        setContentLoaded(true)
    }

    override fun loadService() {
        // Background prefetch starts whenever backgroundFetchPeriod is non-zero, before either
        // load state is created.
        if (host.finAppConfig.backgroundFetchPeriod != 0) {
            BackgroundFetchInitializer().startPreFetch(host)
        }
        // Game applets get the startup ColdStartState, imported here as GameLoadState; all other
        // applets get ServiceLoadState.
        val state = if (host.finAppInfo.isGame) {
            GameLoadState(host)
        } else {
            ServiceLoadState(host)
        }
        logAppletStatus(host.appId, currentState, state)
        setPreviousState(currentState)
        setCurrentState(state)
        state.onCreate()
    }

    /**
     * Every caller passes the state being left, so previousState stays one step behind
     * currentState and is what getPreviousState() returns.
     */
    fun setPreviousState(state: AppletState) {
        previousState = state
    }

    fun setServiceLoaded(isServiceLoaded: Boolean) {
        this.serviceLoaded = isServiceLoaded
    }

    override fun setReady(ready: Boolean) {
        this.ready = ready
        if (ready) {
            // The listeners are copied and then the list is cleared before any runs. A listener
            // that adds another listener does not change the list being iterated, and the added
            // one waits for the next setReady(true).
            val listeners = readyListeners.toList()
            readyListeners.clear()
            listeners.forEach { it() }
        }
    }

    override fun addOnReadyListener(listener: () -> Unit) {
        readyListeners.add(listener)
    }

    /**
     * This only assigns and logs. Callers must store the previous state first and call onCreate
     * themselves where that is needed.
     */
    fun setCurrentState(state: AppletState) {
        this.currentState = state
        FLog.d(TAG, "currentFinAppletState is ${currentState.name}")
    }

    override fun getCurrentState(): AppletState {
        return currentState
    }

    override fun getPreviousState(): AppletState {
        return previousState
    }

    /**
     * Returns serviceLoaded, which onServiceReady sets. isReady and isLoaded likewise return
     * ready and contentLoaded.
     */
    override fun isServiceLoaded(): Boolean {
        return serviceLoaded
    }

    override fun isReady(): Boolean {
        return ready
    }

    override fun isLoaded(): Boolean {
        return contentLoaded
    }

    /**
     * Set to true by failWithRetry, fail and finishLaunch. isLoaded returns it.
     */
    fun setContentLoaded(isContentLoaded: Boolean) {
        this.contentLoaded = isContentLoaded
    }

    companion object {
        private const val TAG = "FinAppletStateManager"
    }
}
