/*
 * Wires the vConsole overlay to the applet host. It owns a VConsoleView, shows and hides that
 * view's button and console web view, and keeps them clear of the status bar and tab bar. Tapping
 * the button creates the console web view on first use and loads console.js into it. The page then
 * reports back through handleMessage, and the first custom_event_initLogs makes the console
 * visible. Bridge replies from the console go to the service layer through jsBridgeListener, and
 * messages addressed to the console's viewId are forwarded into it by sendEvent. Padding is
 * recomputed from mode, orientation and the current page's tab bar on showView, setMode and
 * updateOrientation.
 */
package com.syvonix.lib.applet.page.view.vconsole

import android.content.Context
import android.content.res.Configuration
import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.debug.AppletDebugResolver
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.parseToIntArray
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.ApiInvokeCallback
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.FileUtils
import org.json.JSONObject
import java.io.File
import kotlin.math.max

class VConsoleManager(private val host: Host) {
    private val activity = host.activity
    /**
     * Built together with the manager, so the button exists from the start; the console web view
     * inside it stays null until the first tap.
     */
    private val vConsoleView = VConsoleView(host)
    private val navigationBarHeight by lazy {
        // The launch container's navigation bar height (AppHost.container, main/AppLaunchParams) waits,
        // commented: nothing makes the container (nothing calls AppHost.initContainer), so 0.
        // if (host is AppHost) {
        //     host.container?.navigationBarHeight ?: 0
        // } else {
        //     0
        // }
        0
    }

    /**
     * Set by showView and never cleared. onResume uses it to restore visibility, and setMode uses
     * it to decide whether layout animates, which is what reveals the button.
     */
    private var wasShown = false
    /**
     * Takes "default", "custom" or any other value; updateLayout applies a different top padding
     * rule to each.
     */
    private var mode = "default"

    /**
     * Guards sendShowEvent so that only the first custom_event_initLogs after creation opens the
     * console.
     */
    private var initLogsReceived = false

    private val jsBridgeListener = object : AbstractJSBridge() {
        private val tag = "VConsoleManager"
        override fun getBridgeTag(): String {
            return tag
        }

        // Only hideVConsole is acted on; every other event from the console page is ignored.
        override fun emitTo(event: String?, paramsString: String, viewIds: String) {
            if (event == "hideVConsole") {
                hideVConsole()
            }
        }

        override fun reply(event: String?, paramsString: String?, viewIds: String?) {
            // fix `null` and `undefined` to json string
            val params = if (paramsString == null || paramsString == "undefined") {
                "{}"
            } else {
                paramsString
            }
            // Without a console web view the reply is dropped; otherwise it is tagged with that
            // web view's id.
            vConsoleView.vConsoleWebView?.let {
                host.sendToServiceJSBridge(event.orEmpty(), params, it.viewId)
            }
        }

    }

    init {
        vConsoleView.visibility = View.GONE
        if (host.isComponent()) {
            // Components get no extra gap below the button.
            vConsoleView.vConsoleBtnMarginBottom = 0
        }
        vConsoleView.vConsoleBtn.setOnClickListener {
            showVConsole()
        }
    }

    fun getVConsoleView(): View = vConsoleView

    /**
     * The web view is only hidden, not destroyed, so the next showVConsole takes the sendShowEvent
     * path instead of reloading.
     */
    private fun hideVConsole() {
        FLog.i("VConsoleManager", "hide")
        vConsoleView.vConsoleBtn.visibility = View.VISIBLE
        vConsoleView.vConsoleWebView?.visibility = View.GONE
    }

    private fun loadConsoleJs() {
        FLog.d("VConsoleManager", "loadConsoleJs")
        // The framework directory is the base URL, so the relative script src console.js below
        // resolves inside it.
        val baseUrl = "file://${VConsoleUtil.getConsoleDir(activity, host.finAppInfo)}"
        val body =
            "<!DOCTYPE html><html><head><meta name=\"content-type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no, viewport-fit=cover\"><script charset=\"utf-8\" src=\"console.js\" type=\"text/javascript\"></script></head><body></body></html>"
        vConsoleView.vConsoleWebView?.loadDataWithBaseURL(baseUrl, body, "text/html", "utf-8", null)
    }

    private fun showVConsole() {
        FLog.i("VConsoleManager", "show")
        vConsoleView.vConsoleBtn.visibility = View.GONE
        // On the first tap the new web view stays GONE while console.js loads. It becomes visible
        // only once handleMessage sees custom_event_initLogs.
        if (vConsoleView.vConsoleWebView == null) {
            vConsoleView.createVConsoleWebView().also {
                it.setJSBridge(host, jsBridgeListener)
            }
            loadConsoleJs()
        } else {
            sendShowEvent()
        }
    }

    private fun sendShowEvent() {
        vConsoleView.vConsoleWebView?.visibility = View.VISIBLE
        val jsonObject = JSONObject()
        jsonObject.put("method", "show")
        val params = jsonObject.toString()
        sendEvent("onVConsoleEvent", params)
    }

    /**
     * Returns true only when the message was meant for the console web view alone. Example with
     * console viewId 7: ids [7] are forwarded and return true; ids [7, 9] are forwarded but return
     * false, so the caller still delivers to view 9; ids [9] return false untouched. With no
     * console web view it returns false.
     */
    fun handleMessage(event: String?, data: String?, viewIds: String?): Boolean {
        vConsoleView.vConsoleWebView?.let {
            val idList = viewIds.parseToIntArray()

            if (!idList.contains(it.viewId)) return false

            sendEvent(event, data)

            if (event == "custom_event_initLogs" && !initLogsReceived) {
                initLogsReceived = true
                sendShowEvent()
            }

            if (idList.size == 1) {
                return true
            }
        }
        return false
    }

    fun hideView() {
        // INVISIBLE keeps the overlay's size. wasShown stays set, so onResume shows it again.
        vConsoleView.visibility = View.INVISIBLE
    }

    fun showView() {
        wasShown = true
        vConsoleView.visibility = View.VISIBLE
        // The animated layout is what positions the button and makes it visible.
        updateLayout(activity.screenOrientation(), true)
    }

    fun onResume() {
        if (wasShown) {
            vConsoleView.visibility = View.VISIBLE
        }
    }

    fun setMode(mode: String) {
        this.mode = mode
        // Animates, and so reveals the button, only if showView has run before.
        updateLayout(activity.screenOrientation(), wasShown)
    }

    fun updateOrientation(orientation: Int) {
        // Not animated; afterwards the button is snapped back to its bottom-end corner, dropping
        // any dragged position.
        updateLayout(orientation, false)
        vConsoleView.layoutVConsoleBtn()
    }

    private fun updateLayout(orientation: Int, anim: Boolean) {
        // Games get zero insets and skip the page lookup, so this applies even with no current
        // page.
        if (host.finAppInfo.isGame) {
            vConsoleView.updatePadding(0, 0, true)
            return
        }
        val pageView = host.currentPage ?: return
        // Deferred with post onto the page view. With no current page nothing is updated.
        pageView.post {
            if (host.isComponent()) {
                vConsoleView.updatePadding(0, 0, anim)
                return@post
            }
            val isTabBarOnTop = pageView is ApiInvokeCallback && pageView.isTabBarOnTop()
            var paddingBottom = if (pageView is ApiInvokeCallback) {
                pageView.realTabBarHeight
            } else 0
            var paddingTop = 0

            // A tab bar on top moves its height from the bottom padding to the top padding.
            if (isTabBarOnTop) {
                paddingTop = paddingBottom
                paddingBottom = 0
            }

            // Example with a 150px bottom tab bar and a 60px status bar in portrait: "default"
            // gives top 0 and bottom 150, "custom" gives top navigationBarHeight + 60 and bottom
            // 150, and any other mode falls through to the code below.
            when (mode) {
                "default" -> {
                    vConsoleView.updatePadding(paddingTop, paddingBottom, anim)
                    return@post
                }
                "custom" -> {
                    paddingTop = if (isTabBarOnTop) paddingTop else navigationBarHeight
                    if (orientation == Configuration.ORIENTATION_PORTRAIT && !isTabBarOnTop) {
                        paddingTop += activity.getStatusBarHeightInPixel()
                    }
                    vConsoleView.updatePadding(paddingTop, paddingBottom, anim)
                    return@post
                }
            }

            // For other modes in portrait, the top is at least the status bar height. With a 150px
            // top tab bar and a 60px status bar that is max(60, 150) = 150; without a top tab bar
            // it is 0 + 60 = 60. In landscape the top stays at the tab bar height or 0.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                val statusBarHeight = activity.getStatusBarHeightInPixel()
                paddingTop = max(
                    statusBarHeight,
                    if (isTabBarOnTop) paddingTop else paddingTop + statusBarHeight
                )
            }
            vConsoleView.updatePadding(paddingTop, paddingBottom, anim)
        }
    }

    /**
     * Does nothing before the console web view exists.
     */
    private fun sendEvent(event: String?, data: String?) {
        vConsoleView.vConsoleWebView?.sendToPageJSBridge(
            event,
            data, null, null
        )
    }

    companion object VConsoleUtil {

        /**
         * Ends with a separator so that callers can append a file name.
         */
        private fun getConsoleDir(context: Context, finAppInfo: FinAppInfo): String {
            return ActivityUtils.getFrameworkDir(
                context,
                finAppInfo.finStoreConfig?.storeName,
                finAppInfo.frameworkVersion,
                finAppInfo.appId
            ).absolutePath + File.separator
        }

        private fun hasConsoleJs(context: Context, finAppInfo: FinAppInfo): Boolean {
            val path = getConsoleDir(context, finAppInfo) + "console.js"
            // console.js counts as present either in the framework directory or at
            // /script/console.js in the app package.
            return File(path).exists() || FileUtils.existsInAppPackage(
                finAppInfo,
                context,
                "/script/console.js"
            )
        }

        /**
         * The console is offered only when applet debugging is enabled for this app and console.js
         * can be found.
         */
        fun isAvailable(context: Context, host: Host): Boolean {
            val finAppConfig = host.finAppConfig
            val finAppInfo = host.finAppInfo
            return AppletDebugResolver.isAppletDebugEnabled(context, finAppConfig, finAppInfo)
                    && hasConsoleJs(context, finAppInfo)
        }
    }
}
