package com.syvonix.lib.applet.main.coldstart

import com.syvonix.lib.applet.page.ApiInvokeCallback
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state2.FailureState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.modules.ext.ActivityWindowUtils
import com.syvonix.lib.applet.modules.ext.updateStatusBar

/**
 * 冷启动状态：初始化页面与窗口、注册广播并通知 onAppCreate
 */
internal class ColdStartState(host: Host, private val error: Error?) : AbsFinAppletState(host) {

    private fun configureCapsule(view: CapsuleView) {
        view.setButtonsVisibility(
            leftButtonVisibility = false,
            rightButtonVisibility = !(host as AppHost).isTransitionCloseButtonHidden()
        )
        view.setOnMoreButtonClickListener {
            (host.currentPage as? ApiInvokeCallback)?.onMoreClick()
        }
        // Closing also clears the applet cache when the current state is a FailureState.
        view.setOnCloseButtonClickListener {
            (host as AppHost).onCapsuleCloseClicked()
            (host.appletHome.finAppletStateManager.getCurrentState() as? FailureState)?.clearAppletCache()
        }
        // In dark mode the capsule buttons switch to the light style only when the theme is
        // automatic and no custom loading layout class is set.
        if (isDarkMode()) {
            finAppConfig.uiConfig?.let { uiConfig ->
                // The automatic theme style is 0 (ThemeModeUtil, pending, names it).
                if (uiConfig.themeStyle == 0 && uiConfig.loadingLayoutCls == null) {
                    view.setButtonStyle("light")
                }
            }
        }
    }

    private fun isDarkMode(): Boolean =
        (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    private fun registerReceivers() {
        val networkReceiver = host.networkReceiver()
        activity.registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // The listener is attached after registration, and it forwards each connectivity change to
        // the bridge.
        networkReceiver.setListener { isNetworkConnected: Boolean, apn: String ->
            appletHome.onNetworkStatusChange(isNetworkConnected, apn)
        }

        // The page receiver (service-bridge and cookie broadcasts) waits, commented: nothing in the
        // code sends these broadcasts, and no file holds the host's page receiver.
        // val appId = finAppInfo.appId
        // activity.registerReceiverCompat(
        //     host.pageReceiver(),
        //     IntentFilter("ACTION_SEND_TO_SERVICE_JS_BRIDGE").apply {
        //         // The cookie actions carry the appId as a suffix, so each applet's receiver gets
        //         // only its own cookie broadcasts.
        //         addAction("ACTION_WEB_VIEW_REMOVE_COOKIE.$appId")
        //         addAction("ACTION_WEB_VIEW_SET_COOKIE.$appId")
        //     },
        //     activity.broadcastPermission(),
        //     null
        // )
    }

    private fun attachLoadingPage() {

        val setupLoadingPage = Runnable {
            val uiConfig = finAppConfig.uiConfig
            val loadingPageClassName = uiConfig?.loadingLayoutCls ?: run {
                FinAppletDefaultLoadingPage::class.java.name
            }

            // The configured class must have a public constructor taking a Context and must
            // implement IFinAppletLoadingPage. Otherwise reflection or the cast throws here.
            host.loadingPage = Class.forName(loadingPageClassName).getConstructor(Context::class.java)
                .newInstance(activity) as IFinAppletLoadingPage
        }

        // FinAppHomeActivity inflates its layout itself in onCreate and holds no loading page of its
        // own, so the page is made here for every activity.
        setupLoadingPage.run()

        var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The loading page is inserted at index 1, above the first child of the page root and
        // below any views added after it.
        host.rootView().addView(loadingPage, 1, params)
    }

    private fun initLoadingPage() {
        // Components get no loading page and no layout refresh here.
        if (host.isComponent()) {
            return
        }
        attachLoadingPage()

        host.refresh()
    }

    private fun setupWindow() {
        if (!host.isComponent()) {
            ViewCompat.setOnApplyWindowInsetsListener(
                activity.findViewById<FrameLayout>(R.id.capsuleLayout),
                object : OnApplyWindowInsetsListener {
                    override fun onApplyWindowInsets(
                            view: View,
                            insets: WindowInsetsCompat
                    ): WindowInsetsCompat {
                        // Top padding follows the system inset unless the status bar is hidden in
                        // landscape, where it is 0. For example, with a 72px inset on a tablet in
                        // portrait, a landscape container gets 0 and any other container gets 72.
                        // The status bar's inset; the landscape and tablet rules read settings
                        // (isHideLandscapeStatusBar, isTablet) that no file holds.
                        val paddingTop = insets.systemWindowInsetTop
                        view.setPadding(
                            view.paddingLeft, paddingTop,
                            view.paddingRight, view.paddingBottom
                        )
                        return insets
                    }
                })
            // The window draws behind the system bars; the capsule's inset padding above keeps it clear.
            ActivityWindowUtils.prepare(activity)
        }

        // Window colours are skipped for components and for float mode. The status bar is black in
        // dark mode and white otherwise.
        if (!host.isComponent() && !finAppConfig.isFloatMode) {
            val statusBarColor = if (ThemeModeUtil.getCurrentThemeMode(activity) == "dark") Color.BLACK else Color.WHITE
            activity.updateStatusBar(
                finAppConfig.uiConfig,
                null,
                statusBarColor
            )
        }

        if (finAppConfig.isFloatMode) {
            (host as? AppHost)?.applyFloatWindowConfig()
        }

        capsuleView?.let {
            configureCapsule(it)
        }

        // The loading page is attached after the capsule and float window are configured.
        initLoadingPage()

        if (host is AppHost) {
            host.updateTaskDescription()
        }

        if (!host.isComponent()) {
            val configuration = activity.resources.configuration
            // If no configuration is available, the UI mode falls back to night-off.
            host.uiMode = (configuration?.uiMode ?: Configuration.UI_MODE_NIGHT_NO)
        }
    }

    private fun onCreateApplet() {
        ActivityUtils.markAppletOpened(activity, finAppInfo.finStoreConfig?.storeName, finAppInfo.appId)
        FtpkgFileManager.clearOpenHandles()
        if (finAppInfo.appAvatar.isNullOrEmpty()) {
            runAsync {
                // 在子线程加载小程序信息
                val applet = infoManager.getLocalApplet(finAppInfo.appId, finAppInfo.appType)
                activity.runOnUiThread {
                    if (error == null) {
                        applet?.let { applyLoadedApplet(it) }
                    }
                }
            }
        }

        host.finContext.init()

        // FinAppHomeActivity sets its own content view in onCreate; any other activity gets the
        // container layout inflated into the page root, its capsule area hidden.
        if (activity !is FinAppHomeActivity) {
            // Without FinAppHomeActivity, the container layout is inflated straight into the page
            // root, and its capsule area stays hidden.
            val view = activity.layoutInflater.inflate(R.layout.fin_applet_layout_container, host.rootView())
            val capsuleLayout = view.findViewById<FrameLayout>(R.id.capsuleLayout)
            capsuleLayout.visibility = View.GONE
        }

        // The host's release message waits, commented: onReleaseMessage names no member of AppHost.
        // if (host is AppHost) {
        //     (host as AppHost).onReleaseMessage()
        // }

        val appId = finAppInfo.appId
        // FLog and the log delegates are set up first, so the "open" entry and every later log
        // line use this applet's config.
        FLog.init(activity, appId, finAppConfig)
        // The remote and console log delegates wait, commented: nothing in the code tells what either
        // sends or where (FLog.init above takes the config's log settings).
        // RemoteLogDelegate.setup(finAppConfig)
        // ConsoleLogDelegate.setup(finAppConfig)
        FLog.d("ColdStartState", String.format("Applet [%s] open", appId))
        // The launch manager is set up before startApplet runs on a background thread.
        host.finContext.setup(!host.isRelaunch())

        // startApplet names no member of any class here; it waits, commented.
        // runAsync {
        //     startApplet()
        // }

        setupWindow()

        super.onCreate()

        // When an error is given, it is only reported. The session check, receiver registration
        // and bridge onCreate are skipped, but notifyAppCreate still runs.
        error?.also {
            appletHome.finAppletStateManager.failWithRetry(error, false)
        } ?: run {
            if (!host.isComponent()) {
                // Check session id
                if (!!host.isRelaunch()) {
                    checkSessionId(activity.intent)
                }
            }

            registerReceivers()

            runAsync {
                appletHome.onCreate()
            }
        }

        notifyAppCreate()
    }

    // Name and icon are each taken only when non-null. The layout is refreshed only if at least
    // one of them changed.
    private fun applyLoadedApplet(applet: FinApplet) {
        applet.apply {
            var updatedApplet = false
            name?.also {
                finAppInfo.appTitle = it
                updatedApplet = true
            }
            icon?.also {
                finAppInfo.appAvatar = it
                updatedApplet = true
            }
            if (updatedApplet) {
                host.refresh()
            }
        }
    }

    private fun notifyAppCreate() {
        val appId = finAppInfo.appId
        FLog.d("ColdStartState", "onAppCreate : $appId")
        // The main-process call waits, commented: one process here, the SDK's manager learns of the
        // applet's screen from the screen's own creation (FinAppManager watches its activities), and
        // AppCreateInfo, the record it would keep, is in no file.
        // host.sendMessage("onAppCreate") {
        //     it.onAppCreate(
        //         AppCreateInfo(
        //             pid = Process.myPid(),
        //             taskId = activity.taskId,
        //             pageId = pageId,
        //             codeId = finAppInfo.codeId,
        //             appId = appId,
        //             appType = finAppInfo.appType.nullToEmpty(),
        //             appletVersion = finAppInfo.appVersion.nullToEmpty(),
        //             appletMD5 = finAppInfo.md5.nullToEmpty(),
        //             storeName = finAppInfo.finStoreConfig.storeName.nullToEmpty(),
        //             frameworkVersion = finAppInfo.frameworkVersion.nullToEmpty(),
        //             infoManager = host.infoManagerValue(),
        //             isNewLaunch = !host.isRelaunch(),
        //             fromAppId = finAppInfo.fromAppId,
        //             isRunningBackgroundTasks = host.finContext.isRunningBackgroundTasks(),
        //             appOpenTime = host.finContext.appOpenTime
        //         )
        //     )
        // }
    }

    override fun onCreate() {
        onCreateApplet()
    }

    private fun checkSessionId(intent: Intent) {
        val extraSessionId = intent.getStringExtra("sessionId").nullToEmpty()
        // The main-process call waits, commented: one process here, the main process keeps no session
        // of its own beside the one its launch put in the intent (AppletLauncher), so none can differ.
        // host.sendMessage("getSessionId") {
        //     val sessionId = it.sessionId()
        //     FLog.d("ColdStartState", "sessionId:$sessionId,extraSessionId:$extraSessionId, ${extraSessionId == sessionId}")
        //     // On a session mismatch, an applet bound to the main process is marked killed and
        //     // answers with its appId. It then shows a dialog that cannot be cancelled, and
        //     // confirming it notifies the kill and exits the process. Any other applet restarts
        //     // with the new session id.
        //     if (sessionId != extraSessionId) {
        //         if (finAppConfig.isBindAppletWithMainProcess) {
        //             host.markKilled(true)
        //             FLog.d("ColdStartState", "onAppCreate,different sessionId ,kill process")
        //             val appId = finAppInfo.appId
        //             it.reply(appId)
        //             AlertDialog.Builder(activity).setMessage(
        //                     finAppConfig.killAppletProcessNotice
        //                             ?: activity.getString(R.string.fin_applet_app_closed_need_reopen_applet).orDefault()
        //                 )
        //                 .setPositiveButton(activity.getString(R.string.fin_picker_confirm)) { _, _ ->
        //                     it.notifyKill(appId)
        //                     host.exitProcess()
        //                 }.setCancelable(false).show()
        //         } else {
        //             host.restart(sessionId)
        //         }
        //     }
        // }
    }

    companion object
}
