package com.syvonix.lib.applet.main.coldstart

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Process
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.ApiInvokeCallback
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.ipc.AppCreateInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state2.FailureState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.ActivityWindowUtils
import com.syvonix.lib.applet.modules.ext.isHideLandscapeStatusBar
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.modules.log_delegate.ConsoleLogDelegate
import com.syvonix.lib.applet.modules.log_delegate.RemoteLogDelegate

/**
 * 冷启动状态：初始化页面与窗口、注册广播并通知 onAppCreate
 */
internal class ColdStartState(host: Host, private val error: Error?) : AppletPageBase(host) {

    private fun configureCapsule(view: CapsuleView) {
        view.setButtonsVisibility(
            leftButtonVisibility = false,
            rightButtonVisibility = !(host as AppHost).isTransitionCloseButtonHidden()
        )
        view.setOnMoreButtonClickListener {
            (host.currentPage() as? ApiInvokeCallback)?.onMoreClick()
        }
        // Closing also clears the applet cache when the current state is a FailureState.
        view.setOnCloseButtonClickListener {
            (host as AppHost).onCapsuleCloseClicked()
            (host.stateManager().stateHolder().currentState() as? FailureState)?.clearAppletCache()
        }
        // In dark mode the capsule buttons switch to the light style only when the theme is
        // automatic and no custom loading layout class is set.
        if (ThemeModeUtil.getCurrentThemeMode(activity) == "dark") {
            finAppConfig.getUiConfig()?.let { uiConfig ->
                if (ThemeModeUtil.isThemeStyleAuto(uiConfig) && uiConfig.loadingLayoutCls == null) {
                    view.setButtonStyle("light")
                }
            }
        }
    }

    private fun registerReceivers() {
        val networkReceiver = host.networkReceiver()
        activity.registerReceiverCompat(
            networkReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            activity.broadcastPermission(),
            null
        )
        // The listener is attached after registration, and it forwards each connectivity change to
        // the bridge.
        networkReceiver.setListener { isNetworkConnected: Boolean, apn: String ->
            infoOrBridge().onNetworkChanged(isNetworkConnected, apn)
        }

        val appId = finAppInfo.appId
        activity.registerReceiverCompat(
            host.pageReceiver(),
            IntentFilter("ACTION_SEND_TO_SERVICE_JS_BRIDGE").apply {
                // The cookie actions carry the appId as a suffix, so each applet's receiver gets
                // only its own cookie broadcasts.
                addAction("ACTION_WEB_VIEW_REMOVE_COOKIE.$appId")
                addAction("ACTION_WEB_VIEW_SET_COOKIE.$appId")
            },
            activity.broadcastPermission(),
            null
        )
    }

    private fun attachLoadingPage() {

        val setupLoadingPage = Runnable {
            val uiConfig = finAppConfig.getUiConfig()
            val finAppletLoadingNode = uiConfig?.loadingLayoutCls ?: run {
                FinAppletDefaultLoadingPage::class.java.name
            }

            // The configured class must have a public constructor taking a Context and must
            // implement IFinAppletLoadingPage. Otherwise reflection or the cast throws here.
            val loadingPagePtr = Class.forName(finAppletLoadingNode).getConstructor(Context::class.java)
                .newInstance(activity) as IFinAppletLoadingPage

            host.setLoadingPage(loadingPagePtr)
        }

        // A FinAppHomeActivity may already hold a loading page. If not, this thread polls every 1
        // ms with no time limit. It stops only when the view is ready, and then builds a page
        // itself, or when the activity supplies a page meanwhile.
        when (activity) {
            is FinAppHomeActivity -> {
                val loadingPage = activity.loadingPage()
                if (loadingPage == null) {
                    val start = System.currentTimeMillis()
                    while (true) {
                        if (activity.isViewReady()) {
                            setupLoadingPage.run()
                            break
                        } else {
                            try {
                                Thread.sleep(1)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            val viewPage = activity.loadingPage()
                            if (viewPage != null) {
                                FLog.d(
                                    "ColdStartState",
                                    "set loading page waiting end, waiting time:${System.currentTimeMillis() - start}"
                                )
                                host.setLoadingPage(viewPage)
                                break
                            }
                        }
                    }
                } else {
                    host.setLoadingPage(loadingPage)
                }
                // The activity's reference is cleared after the hand-off, so from here the loading
                // page is held only by the host.
                activity.setLoadingPage(null)
            }

            else -> {
                setupLoadingPage.run()
            }
        }

        var params = RelativeLayout.LayoutParams(-1, -1)
        // The loading page is inserted at index 1, above the first child of the page root and
        // below any views added after it.
        host.pageRoot().addView(loadingPage, 1, params)
    }

    private fun initLoadingPage() {
        // Components get no loading page and no layout refresh here.
        if (host.isComponent()) {
            return
        }
        attachLoadingPage()

        host.refreshPageLayout()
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
                        var top = insets.systemWindowInsetTop
                        //横屏隐藏了状态栏时, top 应该设为 0
                        val needStatus = activity.isHideLandscapeStatusBar(finAppConfig.getUiConfig())
                                .takeIf { it }?.let { 0 } ?: top
                        //平板竖屏时, 横屏页面的顶部不留空
                        val paddingTop = if (activity.isTablet() && host.screenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                            if (host.currentContainer()?.orientation == "landscape") 0 else needStatus
                        } else {
                            needStatus
                        }
                        view.setPadding(
                            view.paddingLeft, paddingTop,
                            view.paddingRight, view.paddingBottom
                        )
                        return insets
                    }
                })
            ActivityWindowUtils.applyWindowStyle(activity)
        }

        // Window colours are skipped for components and for float mode. The status bar is black in
        // dark mode and white otherwise.
        if (!host.isComponent() && !finAppConfig.isFloatMode) {
            val statusBarColor = if (ThemeModeUtil.getCurrentThemeMode(activity) == "dark") Color.BLACK else Color.WHITE
            ActivityWindowUtils.applyWindowColors(
                activity,
                finAppConfig.getUiConfig(),
                null,
                statusBarColor
            )
        }

        (activity as? FinAppHomeActivity)?.let {
            it.configFloatWindow(host.pageRoot())
        }

        capsuleView?.let {
            configureCapsule(it)
        }

        // The loading page is attached after the capsule and float window are configured.
        initLoadingPage()

        if (host is AppHost) {
            (host as AppHost).updateTaskDescription()
        }

        if (!host.isComponent()) {
            val configuration = activity.resources.configuration
            // If no configuration is available, the UI mode falls back to night-off.
            host.setUiMode(configuration?.uiMode ?: Configuration.UI_MODE_NIGHT_NO)
        }
    }

    private fun onCreateApplet() {
        ActivityUtils.markAppletOpened(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.appId)
        FtpkgFileManager.clearOpenHandles()
        var loadedApplet: FinApplet? = null
        if (finAppInfo.appAvatar.isNullOrEmpty()) {
            runAsync {
                // 在子线程加载小程序信息
                loadedApplet = appletRepository().loadAppInfo(finAppInfo.appId, finAppInfo.appType)
            }
        }

        host.launchManager().init()

        if (activity is FinAppHomeActivity) {
            // This blocks until the activity has produced its content view, sleeping 1 ms per
            // check with no time limit. The view is then cleared on the activity, since it has
            // been consumed.
            if (activity.contentView() == null) {
                val start = System.currentTimeMillis()
                while (activity.contentView() == null) {
                    try {
                        Thread.sleep(1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                FLog.d(
                    "ColdStartState",
                    "set content view waiting end, waiting time:${System.currentTimeMillis() - start}"
                )
            }
            activity.setContentView(null)
        } else {
            // Without FinAppHomeActivity, the container layout is inflated straight into the page
            // root, and its capsule area stays hidden.
            val view = activity.layoutInflater.inflate(R.layout.fin_applet_layout_container, host.pageRoot())
            val fl = view.findViewById<FrameLayout>(R.id.capsuleLayout)
            fl.visibility = View.GONE
        }

        if (host is AppHost) {
            (host as AppHost).onReleaseMessage()
        }

        val appId = finAppInfo.appId
        // FLog and the log delegates are set up first, so the "open" entry and every later log
        // line use this applet's config.
        FLog.init(activity, appId, finAppConfig)
        RemoteLogDelegate.setup(finAppConfig)
        ConsoleLogDelegate.setup(finAppConfig)
        FLog.d("ColdStartState", String.format("Applet [%s] open", appId))
        // The launch manager is set up before startApplet runs on a background thread.
        host.launchManager().setup(host.isNewLaunch())

        runAsync {
            startApplet()
        }

        setupWindow()

        super.onCreate2()

        // When an error is given, it is only reported. The session check, receiver registration
        // and bridge onCreate are skipped, but notifyAppCreate still runs.
        error?.also {
            infoOrBridge().getRequestManagerValue().reportError(error, false)
        } ?: run {
            if (!host.isComponent()) {
                // Check session id
                if (!host.isNewLaunch()) {
                    checkSessionId(activity.intent)
                }
            }

            registerReceivers()

            // Name and icon are each taken only when non-null. The layout is refreshed only if at
            // least one of them changed.
            loadedApplet?.apply {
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
                    host.refreshPageLayout()
                }
            }

            runAsync {
                infoOrBridge().onCreate()
            }
        }

        notifyAppCreate()
    }

    private fun notifyAppCreate() {
        val appId = finAppInfo.appId
        val pageId = host.getPageId()
        FLog.d("ColdStartState", "onAppCreate : $appId, $pageId")
        host.sendMessage("onAppCreate") {
            it.onAppCreate(
                AppCreateInfo(
                    pid = Process.myPid(),
                    taskId = activity.taskId,
                    pageId = pageId,
                    codeId = finAppInfo.codeId,
                    appId = appId,
                    appType = finAppInfo.appType.nullToEmpty(),
                    appletVersion = finAppInfo.appVersion.nullToEmpty(),
                    appletMD5 = finAppInfo.md5.nullToEmpty(),
                    storeName = finAppInfo.finStoreConfig.storeName.nullToEmpty(),
                    frameworkVersion = finAppInfo.frameworkVersion.nullToEmpty(),
                    infoManager = host.infoManagerValue(),
                    isNewLaunch = host.isNewLaunch(),
                    fromAppId = finAppInfo.fromAppId,
                    isRunningBackgroundTasks = host.launchManager().isRunningBackgroundTasks(),
                    appOpenTime = host.launchManager().appOpenTime
                )
            )
        }
    }

    override fun onCreate2() {
        onCreateApplet()
    }

    private fun checkSessionId(intent: Intent) {
        val extraSessionId = intent.getStringExtra("sessionId").nullToEmpty()
        host.sendMessage("getSessionId") {
            val sessionId = it.sessionId()
            FLog.d("ColdStartState", "sessionId:$sessionId,extraSessionId:$extraSessionId, ${extraSessionId == sessionId}")
            // On a session mismatch, an applet bound to the main process is marked killed and
            // answers with its appId. It then shows a dialog that cannot be cancelled, and
            // confirming it notifies the kill and exits the process. Any other applet restarts
            // with the new session id.
            if (sessionId != extraSessionId) {
                if (finAppConfig.isBindAppletWithMainProcess) {
                    host.markKilled(true)
                    FLog.d("ColdStartState", "onAppCreate,different sessionId ,kill process")
                    val appId = finAppInfo.appId
                    it.reply(appId)
                    AlertDialog.Builder(activity).setMessage(
                            finAppConfig.killAppletProcessNotice
                                    ?: activity.getString(R.string.fin_applet_app_closed_need_reopen_applet).orDefault()
                        )
                        .setPositiveButton(activity.getString(R.string.fin_picker_confirm)) { _, _ ->
                            it.notifyKill(appId)
                            host.exitProcess()
                        }.setCancelable(false).show()
                } else {
                    host.restart(sessionId)
                }
            }
        }
    }

    companion object
}
