/*
 * Sends the applet's launch event to the service layer and builds the page's start payload, for a
 * first launch or for a relaunch of a running applet. On a first launch it stores a copy of the
 * start params in finContext, sends appLaunch and hands the payload to sendServiceReadyDone. On a
 * relaunch it relaunches when no page is shown or the relaunch mode asks for it, and every
 * relaunch path ends in a hot-start finishLaunch. finContext.startParams holds the last start
 * params, which ONLY_PARAMS_DIFF compares against, so it is overwritten only after that
 * comparison.
 */
package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isEmptyJsonValue
import com.syvonix.lib.applet.page.PageStack
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.google.gson.JsonObject
import org.json.JSONObject
import java.util.Objects

internal class PageLaunchState(host: Host, private val relaunch: Boolean) :
    AbsFinAppletState(host) {
    /**
     * Example: pageURL "/pages/a" with launchParams "x=1&y=2" gives the url "pages/a.html?x=1&y=2"
     * and the payload {"path":"pages/a","query":{"x":"1","y":"2"}}.
     */
    private fun buildLaunchParams(reLaunch: Boolean): JsonObject {

        val startParams = finAppInfo.startParams

        var pageURL: String? = startParams?.pageURL

        val payload = JsonObject()

        // A blank pageURL falls back to rootPath, adds no "path" and leaves showBackToHomePage
        // unchanged.
        if (pageURL.isNullOrBlank()) {
            pageURL = appConfig.rootPath
        } else {
            if (pageURL.startsWith("/")) {
                pageURL = pageURL.substring(1)
            }
            if (!pageURL.endsWith(".html")) {
                pageURL += ".html"
            }
            payload.addProperty("path", pageURL.removeSuffix(".html"))

            // The back-to-home option is shown only when the launch page is not the root page.
            appConfig.showBackToHomePage = !appConfig.isRootPath(pageURL)
        }

        val launchParams = startParams?.launchParams

        // The url keeps the ".html" suffix that "path" drops; an empty but non-null launchParams
        // still appends a bare "?".
        val url = pageURL + (launchParams?.let { "?$it" } ?: "")

        if (reLaunch) {
            sendLaunchEvent("reLaunch", url)
        } else {
            sendLaunchEvent("appLaunch", url)
        }

        // Blank launchParams add no "query" key at all.
        if (!launchParams.isNullOrBlank()) {
            val querys = launchParams.split("&".toRegex()).toTypedArray()
            val query = JsonObject()
            for (it in querys) {
                // Pairs with no "=" or a leading "=" are skipped. "a=b=c" keeps "b=c" as the
                // value.
                if (it.indexOf("=") > 0) {
                    val kv = it.split("=".toRegex(), 2)
                    query.addProperty(kv[0], kv[1])
                }
            }
            payload.add("query", query)
        }

        // referrerInfo is added as given, without being parsed.
        startParams?.referrerInfo?.let {
            payload.add("referrerInfo", it)
        }

        return payload
    }

    /**
     * The event data is a JSON string of the form {"url":"..."}.
     */
    private fun sendLaunchEvent(event: String, url: String) {
        val param = JSONObject()
            .put("url", url)
            .toString()
        host.notifyServiceEvent(event, param, true, null)
    }

    private fun launchAppPage() {
        val startParams = finAppInfo.startParams

        var param: JsonObject? = null

        // Without start params there is no payload, so rootPath is announced and
        // sendServiceReadyDone gets null. finContext is cleared, so a later ONLY_PARAMS_DIFF
        // relaunch with params counts them as new.
        if (startParams == null) {
            finContext.startParams = null
            val url = appConfig.rootPath
            sendLaunchEvent("appLaunch", url)
        } else {
            // A deep copy is stored, so later changes to finAppInfo.startParams do not alter the
            // copy used for comparison.
            finContext.startParams = startParams.deepCopy()
            param = buildLaunchParams(false)
        }

        appletHome.sendServiceReadyDone(param?.toString(), false)
    }

    // Relaunches when no page is shown yet or when the relaunch mode asks for it
    private fun relaunchPage() {
        val pageContainer = host.getPageContainer() as? PageStack
        // With no current page the applet always relaunches, whatever the relaunch mode.
        if (pageContainer?.getCurrentPage() == null) {
            relaunchNow()
            notifyHotStart(null)
            return
        } else if (shouldReLaunch()) {
            relaunchNow()
            notifyHotStart(null)
            return
        } else {
            notifyHotStart(null)
        }
    }

    private fun relaunchNow() {

        // Runs after shouldReLaunch has compared against the old copy, so replacing it here does
        // not affect that decision.
        finContext.startParams = finAppInfo.startParams?.deepCopy()

        val params = buildLaunchParams(true)

        // The payload is empty when pageURL is blank and there are no launchParams and no
        // referrerInfo; then only the reLaunch event goes out, not onServiceReadyDone.
        if (params.size() > 0) {
            appletHome.sendToServiceJSBridge(
                "onServiceReadyDone",
                params.toString(),
                0
            )
        }
    }

    private fun shouldReLaunch(): Boolean {
        // reLaunchMode must be the exact name of a ReLaunchMode constant, or valueOf throws
        // IllegalArgumentException.
        return when (IFinAppletRequest.ReLaunchMode.valueOf(finAppInfo.reLaunchMode)) {
            IFinAppletRequest.ReLaunchMode.ALWAYS -> {
                true
            }
            IFinAppletRequest.ReLaunchMode.NEVER -> {
                false
            }
            // Relaunch when any of pageURL, launchParams or referrerInfo is present; no start
            // params means no relaunch.
            IFinAppletRequest.ReLaunchMode.PARAMS_EXIST -> {
                finAppInfo.startParams?.let { startParams ->
                    startParams.pageURL.isNullOrBlank().not() ||
                            startParams.launchParams.isNullOrBlank().not() ||
                            !startParams.referrerInfo.isEmptyJsonValue()
                } ?: false
            }
            // Example: new launchParams "x=1" against stored "x=2" relaunches; identical values do
            // not; with no stored params any non-empty params relaunch.
            IFinAppletRequest.ReLaunchMode.ONLY_PARAMS_DIFF -> {

                finAppInfo.startParams?.let { startParams ->
                    val pageUrl = startParams.pageURL
                    val launchParams = startParams.launchParams
                    val referrerInfo = startParams.referrerInfo
                    if (
                        pageUrl.isNullOrBlank().not() ||
                        launchParams.isNullOrBlank().not() ||
                        !referrerInfo.isEmptyJsonValue()
                    ) {
                        finContext.startParams?.let { oldParams ->
                            pageUrl != oldParams.pageURL ||
                                    launchParams != oldParams.launchParams ||
                                            Objects.equals(referrerInfo , oldParams.referrerInfo).not ()
                        } ?: true
                    } else {
                        false
                    }
                } ?: false
            }
        }
    }

    private fun dispatchOnActive() {
        // The relaunch flag is fixed when the state is constructed.
        if (relaunch) {
            relaunchPage()
        } else {
            launchAppPage()
            // onActive is sent only on a first launch, not on relaunch.
            // The main-process call waits, commented: one process here, the SDK's manager hears the
            // screen's resume itself (FinAppManager's activity callbacks tell its observer onActive).
            // host.callMainProcess("onActive") {
            //     it.onActive(finAppInfo.appId)
            // }
        }
    }

    override fun onCreate() {
        super.onCreate()
        dispatchOnActive()
    }

    /**
     * Finishes the launch tagged "hot_start", carrying the current page's view id, or null when no
     * page is on the stack.
     */
    private fun notifyHotStart(params: String?) {
        val pageContainer = host.getPageContainer() as? PageStack
        // The page's launching flag and its load error (a PageView's, pending with PageView) wait,
        // commented: a page here carries no error.
        // pageContainer?.setLaunching(false)
        val pageCore = pageContainer?.getCurrentPage()
        val error: com.syvonix.lib.applet.model.Error? = null
        if (error == null) {
            eventQueue.finishLaunch(
                "hot_start",
                params ?: "",
                pageCore?.getViewId()
            )
        } else {
            eventQueue.fail(pageCore!!, error)
            host.markLaunchFailed(true)
        }
    }
}
