/*
 * Serves page and navigation API names to the bridge in two ways. The synchronous invoke answers
 * only getWebViewUrlSync and returns null for every other event. It reads the current page's
 * web-view URL on the main thread while the calling thread waits on a latch. The callback invoke
 * forwards any event, with its params as a string, to AppletHome.callApi. The advertised names
 * depend on whether the host is a component.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletHome
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

internal class GetWebViewUrlSyncApi(private val host: Host, private val jsBridge: AppletHome) : SyncApi(host.activity) {

    companion object {}

    override fun apis(): Array<String> {
        // The component list is the other list without switchTab, navigateTo, redirectTo, reLaunch
        // and navigateBack.
        return if (host.isComponent()) {
            arrayOf(
                    "showToast",
                    "hideToast",
                    "showLoading",
                    "hideLoading",
                    "setNavigationBarTitle",
                    "setNavigationBarColor",
                    "showNavigationBarLoading",
                    "hideNavigationBarLoading",
                    "startPullDownRefresh",
                    "stopPullDownRefresh",
                    "setBackgroundTextStyle",
                    "setBackgroundColor",
                    "hideHomeButton",
                    "setPageOrientation",
                    "getWebViewUrlSync"
            )
        } else {
            arrayOf(
                    "switchTab",
                    "navigateTo",
                    "redirectTo",
                    "reLaunch",
                    "navigateBack",
                    "showToast",
                    "hideToast",
                    "showLoading",
                    "hideLoading",
                    "setNavigationBarTitle",
                    "setNavigationBarColor",
                    "showNavigationBarLoading",
                    "hideNavigationBarLoading",
                    "startPullDownRefresh",
                    "stopPullDownRefresh",
                    "setBackgroundTextStyle",
                    "setBackgroundColor",
                    "hideHomeButton",
                    "setPageOrientation",
                    "getWebViewUrlSync"
            )
        }
    }

    override fun invoke(event: String, params: JSONObject): String? {
        return when (event) {
            "getWebViewUrlSync" -> {
                // The event name is passed on so that the success or failure JSON names the API it
                // answers.
                getWebViewUrl(event)
            }
            else -> {
                null
            }
        }
    }

    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        jsBridge.callApi(event, params.toString(), callback)
    }

    /**
     * Reads the current page's web-view URL on the main thread and blocks until it is available.
     */
    private fun getWebViewUrl(event: String): String {
        var res = ""
        // The count is 1, and each of the three paths in the posted block counts down exactly once
        // after writing res.
        val latch = CountDownLatch(1)
        // Page state is read inside the posted block on the main thread, not on the calling
        // thread.
        MainThreadHandler.getInstance().post {
            val pageView = host.currentPage
            if (pageView == null) {
                res = getFailureRes(event, "page error")
                latch.countDown()
                return@post
            }

            val pageCore = pageView.pageCore
            if (!pageCore.isHtmlWebLayerVisible()) {
                res = getFailureRes(event, "not web-view page")
                latch.countDown()
                return@post
            }
            // A null web-view URL is returned as "" under "data".
            res = getSuccessRes(event).put("data", pageCore.htmlWebViewUrl ?: "").toString()
            latch.countDown()
        }

        try {
            // await has no timeout and returns once the block counts down. Actions before
            // countDown happen-before await returns, which makes the block's write to res visible
            // here. If the wait is interrupted, res becomes a failure carrying the exception's
            // message.
            latch.await()
        } catch (e: Throwable) {
            res = getFailureRes(event, e.localizedMessage)
        }


        return res
    }
}
