package com.syvonix.lib.applet.main.coldstart

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.domaincrt.AppletPreloader
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.rest.model.ApiError
import java.util.concurrent.CountDownLatch

/**
 * Page state for a hot launch: on creation it may check for a newer applet or framework before
 * resuming, and it calls startParams when that check finds one.
 */
class HotLaunchPage(
    host: Host,
    private val startParams: () -> Unit
) : AbsFinAppletState(host) {

    /**
     * Calls back true when the applet info or the framework check reports a change, and false when
     * nothing changed or there is no local applet. If a check fails, it shows a retry error and
     * never calls the callback.
     */
    private fun preloadApplet(callback: (Boolean) -> Unit) {
        val applet = infoManager.getLocalApplet(finAppInfo.appId, finAppInfo.appType)
        // Without a local copy there is nothing to compare against, so the callback gets false at
        // once on the calling thread.
        if (applet == null) {
            callback(false)
            return
        }

        var viewAttached = false
        var capsuleFlag = false
        // The loading page is attached only if it has no parent yet. The capsule's current
        // visibility is saved in capsuleFlag so it can be restored if no update is found.
        loadingPage?.takeIf { it.parent == null }?.let {
            it.visibility = View.VISIBLE
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            lifecycleListener.addView(it, 1, layoutParams)
            capsuleView?.let {
                capsuleFlag = it.isVisible()
                it.setVisible(false, null)
            }
            viewAttached = true
        }

        // latch.await() blocks until every check has reported, so this work runs through runAsync
        // and not on the calling thread.
        runAsync {
            val isOfflineWeb = finAppInfo.isOfflineWeb
            // Offline web applets skip the framework check, so only the applet info check counts
            // down.
            val downloadTaskCount = if (isOfflineWeb) 1 else 2
            // Each check counts down once; an update or an error releases the latch at once.
            val latch = CountDownLatch(downloadTaskCount)
            var result = false
            var apiError: ApiError? = null
            AppletPreloader.loadAppletInfo(host, finAppInfoManager, applet, onSuccess = {
                synchronized(latch) {
                    // A count of zero means the other check has already settled the outcome, so
                    // late callbacks are ignored. For example, if the framework reports a change
                    // first (count 2 to 0), a later info error cannot set apiError.
                    if (latch.count == 0L) return@loadAppletInfo
                    if (AppletPreloader.hasNewVersion(applet, it)) {
                        result = true
                        for (i in 0 until latch.count) {
                            latch.countDown()
                        }
                    } else {
                        latch.countDown()
                    }
                }
            }, onError = {
                synchronized(latch) {
                    if (latch.count == 0L) return@loadAppletInfo
                    apiError = it
                    for (i in 0 until latch.count) {
                        latch.countDown()
                    }
                }
            })
            if (!isOfflineWeb) {
                FrameworkManager(activity.application, finAppConfig, null).getFrameworkForApplet(
                    finAppInfo.from, applet, finStoreConfig, reportTrack = false,
                    extraData = finAppInfo.extraData, onInfo = {
                        synchronized(latch) {
                            if (latch.count == 0L) return@getFrameworkForApplet
                            // The framework counts as unchanged only when both downMd5 and
                            // ftpkgSha256 match. If there is no stored frameworkInfo, it is always
                            // treated as an update.
                            applet.frameworkInfo?.let { oldInfo ->
                                if (oldInfo.downMd5 == it.downMd5
                                    && oldInfo.ftpkgSha256 == it.ftpkgSha256
                                ) {
                                    latch.countDown()
                                    return@getFrameworkForApplet
                                }
                            }
                            result = true
                            for (i in 0 until latch.count) {
                                latch.countDown()
                            }
                        }
                    }, onError = { msg, code ->
                        synchronized(latch) {
                            if (latch.count == 0L) return@getFrameworkForApplet
                            apiError = ApiError.withError(msg, code)
                            for (i in 0 until latch.count) {
                                latch.countDown()
                            }
                        }
                    })
            }
            // For example, with a non-offline applet, info with no new version takes the count
            // from 2 to 1, and a matching framework takes it from 1 to 0. This leaves result
            // false.
            latch.await()
            if (result) {
                // This runs on the background thread; the caller in checkForceUpdate moves its own
                // work to the UI thread.
                callback(true)
            } else {
                activity.runOnUiThread {
                    // On failure, the loading page and capsule are left as they are, and the retry
                    // flow takes over.
                    apiError?.let {
                        eventQueue.failWithRetry(
                            Error(
                                errCode = it.getErrorLocalCode(activity),
                                title = it.getErrorTitle(activity),
                                message = it.getErrorMsg(activity)
                            ), false
                        )
                        return@runOnUiThread
                    }
                    // Only views this method attached are undone here, so a loading page that was
                    // already shown stays in place.
                    if (viewAttached) {
                        hideLoadingPage()
                        capsuleView?.setVisible(capsuleFlag, null)
                    }
                    callback(false)
                }
            }
        }
    }

    /**
     * If none of the readiness checks pass, this returns without doing anything.
     */
    private fun launchHotStart() {
        if (finAppInfo.isOfflineWeb) {
            if (eventQueue.isReady()) {
                showLoadingPage()
                finContext.onAppHotLaunchStart()
                eventQueue.finishLaunch("hot_start", "", null)
                return
            }
        } else if (eventQueue.isServiceLoaded() || eventQueue.isLoaded()) {
            showLoadingPage()
            finContext.onAppHotLaunchStart()
            if (finAppInfo.isGame) {
                eventQueue.finishLaunch("hot_start", "", null)
                return
            }
            // Non-game applets are not sent hot_start here; they are flagged as a hot launch and
            // their page is launched again.
            host.setHotStart(true)
            eventQueue.launchPage(true)
            return
        }
    }

    /**
     * A preload runs only for a ready, force-update, non-local-interface applet. If it finds an
     * update, startParams runs; otherwise, a normal hot launch runs. In every other case, the hot
     * launch runs directly.
     */
    private fun checkForceUpdate() {
        if (eventQueue.isReady()
            && finAppInfo.isForceUpdate
            && !finAppInfo.isLocalInterfaceApplet
        ) {
            preloadApplet {
                activity.runOnUiThread {
                    if (it) {
                        startParams()
                    } else {
                        launchHotStart()
                    }
                }
            }
        } else {
            launchHotStart()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The check starts as soon as this state is created.
        checkForceUpdate()
    }

}
