/*
 * Completes a successful applet launch. It tells the context that the launch ended, marks success
 * on the applet home, and reports success to the main process. It then either runs the open
 * callback or marks a hot start, and records a start event. The loading page is hidden unless a
 * loading callback asks to show custom content. In that case it is hidden only when an AppHost is
 * already released. Finally, the pending event flag is cleared if a local applet record exists.
 */
package com.syvonix.lib.applet.main.state2

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.report.ReportEventStore

class LaunchState(host: Host, private val launchType: String, private val pagePath: String, private val webViewId: Int?) :
    AbsFinAppletState(host) {

    override fun onCreate() {
        super.onCreate()

        // Only the exact string "cold_start" counts as a cold start; any other launchType is
        // handled as hot, both here and in notifyAppletOpen.
        finContext.onAppLaunchEnd(launchType == "cold_start", pagePath, webViewId)

        appletHome.onFinAppletEvent("success")
        // The main process hears the applet loaded: its start callback is told.
        host.invokeAidlServerApi("onAppletOpen") {
            // A result of true with code 0 and a null message marks success, the counterpart of
            // FailureState's false call with the error code and message.
            it.onAppletLoadResult(true, finAppInfo.appId, 0, null)
        }

        notifyAppletOpen()
        reportLaunchEvent()

        val appletLoadingCallback = FinAppProcessClient.appletLoadingCallback
        // When custom content is shown and the host is not an AppHost, the loading page stays
        // visible after this state.
        if (appletLoadingCallback != null && appletLoadingCallback.shouldShowCustomContent(finAppInfo)) {
            if (host is AppHost) {
                if (host.isReleased()) {
                    hideLoadingPage()
                }
            }
        } else {
            hideLoadingPage()
        }

        infoManager.getLocalApplet(
                finAppInfo.appId,
                finAppInfo.appType
            )?.let {
                if (appletHome.hasPendingEvent) {
                    // The pending event waits, commented: the launcher declares no dispatch, and nothing sets one.
                    // eventQueue.dispatch(it, appletHome.pendingEventData)
                    appletHome.hasPendingEvent = false
                }
                // Else the host's loading flag and pending tasks are released: setLoading and
                // flushPendingTasks name no member of the host; they wait, commented.
                // host.setLoading(false)
                // host.flushPendingTasks()
            }
    }

    private fun notifyAppletOpen() {
        // A cold start invokes the open callback, if one is set. Any other launch only flags the
        // host as hot-started and calls no callback.
        if (launchType == "cold_start") {
            val callback = FinAppProcessClient.appletOpenCallback
            if (callback != null) {
                val appId = finAppInfo.appId
                callback.onAppletOpen(activity, appId, finAppInfo)
            }
        } else {
            host.setHotStart(true)
        }
    }

    private fun reportLaunchEvent() {
        // The recorded path comes from the host's page event info, not from the pagePath passed
        // in. The launch duration is read after onAppLaunchEnd has been called above.
        val launchData = host.getPageEventInfo()
        val path = host.resolvePagePath(launchData.pagePath)
        // A null appId is recorded as an empty string.
        eventRecorder.recordAppletStart(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion,
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion,
            finAppInfo.groupId,
            finStoreConfig.apiServer,
            finContext.getAppLaunchDuration(),
            "",
            System.currentTimeMillis(),
            launchType,
            path,
            finAppInfo.from,
            ReportEventStore.ReportMode.DEFAULT
        )
    }

}
