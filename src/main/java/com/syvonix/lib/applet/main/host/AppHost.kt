package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.a.FullscreenController
import com.syvonix.lib.applet.a.ScreenAdapterFactory
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.core.app.ActivityOptionsCompat
import com.syvonix.lib.applet.R
import android.view.inputmethod.InputMethodManager
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.ApiRegistry
import com.syvonix.lib.applet.main.loader.FinAppletLoader
import com.syvonix.lib.applet.main.state2.FailureState
import com.syvonix.lib.applet.page.Bug5497Workaround
import com.syvonix.lib.applet.page.PageChangeListener
import com.syvonix.lib.applet.page.PageStack
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.offlineweb.OfflineWebManager
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.main.PageContainer
import com.syvonix.lib.applet.main.event2.FinAppletApiEvent
import com.syvonix.lib.applet.main.event2.ApiEventHandler
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.PageEventInfo
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.UsingType
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.model.Error

/**
 * 小程序的内容相关控制器
 */
class AppHost(
    activity: FinAppHomeActivity,
    info: FinAppInfo,
    preload: Boolean,
    keepAlive: Boolean,
    pagePaths: MutableList<String>,
    pageOptions: MutableList<String>,
    tabPaths: MutableList<String>?,
    error: Error?
) : Host(
    activity,
    info,
    preload,
    keepAlive,
    pagePaths,
    pageOptions,
    tabPaths,
    error
) {

    /** The capsule (more and close buttons) over the applet's pages. */
    val capsuleView: CapsuleView by lazy {
        rootView().findViewById<CapsuleView>(R.id.capsuleView)
    }

    /** The applet's page stack, made when the loader attaches the applet. */
    private var pageStack: PageStack? = null

    private lateinit var tabBar: TabBar

    var pageManager: OfflineWebManager? = null
        private set

    // The launch container (main/AppLaunchParams, in no file) waits, commented: initContainer, the
    // one line that would make it, is called by nothing, so its readers always find none.
    // var container: AppLaunchParams? = null
    //     private set

    private var transitionAnims: Map<String, Int>? = null

    private var released = false
    private val gameManager by lazy {
        GameController.getInstance(activity)
    }

    private var handler: Handler? = null

    private fun initHandler() {
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == RELEASE_MESSAGE) {
                    scheduleRelease()
                }
            }
        }
    }

    /**
     * Java callers get an overload where force defaults to false.
     */
    @JvmOverloads
    @Keep
    fun cancelUsing(type: Int, force: Boolean = false) = capsuleView.cancelUsing(type, force)

    private fun moveToBack(exitAnim: Boolean): Boolean {
        // The soft keyboard is hidden before the task leaves the screen.
        activity.currentFocus?.let {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(it.windowToken, 0)
        }
        val result = activity.moveTaskToBack(true)
        // exitAnim true means no animation at all; false uses the host's toBack animations when
        // they were provided.
        if (exitAnim) {
            activity.overridePendingTransition(0, 0)
        } else {
            transitionAnims?.let {
                val enterAnim = it["toBackEnterAnim"] ?: 0
                val exitAnim = it["toBackExitAnim"] ?: 0
                activity.overridePendingTransition(enterAnim, exitAnim)
            }
        }
        return result
    }

    /**
     * Polls every 20 ms on the main looper until the delegates allow release, then releases once;
     * clearPendingMessages() stops the polling.
     */
    private fun scheduleRelease() {
        if (appletHome.finAppletStateManager.isLoaded()) {
            release()
        } else {
            handler?.sendEmptyMessageDelayed(RELEASE_MESSAGE, 20)
        }
    }

    private fun release() {
        // The cover view is removed only while the applet is running and its lifecycle is ready,
        // and always on the UI thread.
        if (appletHome.isServiceReady()) {
            activity.runOnUiThread {
                loadingPage?.let { rootView().removeView(it) }
            }
        }
        // The released flag makes dispose() run at most once, even if release is reached again
        // from polling or resumeLaunch.
        if (!released) {
            appletHome.finAppletStateManager.cancelServiceTimeout()
        }
        released = true
    }

    fun handleNewIntent(intent: Intent, exitAnim: Boolean) {
        FLog.d(TAG, "onNewIntent")
        // When the lifecycle asks for a recreate, the new intent is not processed any further; the
        // recreated activity reads it instead.
        if (appletHome.finAppletStateManager.getCurrentState() is FailureState) {
            activity.recreate()
            return
        }

        val appInfo = IntentsKt.getFinAppInfo(intent)

        if (!exitAnim) {
            if (appInfo != null) {
                try {
                    // A new launch of the same applet reuses this host when the loader can;
                    // otherwise recreating the activity starts it afresh.
                    if (!appletHome.tryReuse(appInfo)) {
                        activity.recreate()
                        return
                    }
                } catch (e: Exception) {
                    FLog.e(TAG, "onNewIntent error", e)
                    e.printStackTrace()
                }
            }
        }

        appletHome.onNewIntent(intent)
        // The transition animations wait, commented: the main process's getActivityTransitionAnim
        // reads animations that nothing in the code sets.
        // invokeAidlServerApi("getActivityTransitionAnim") {
        //     if (isKeepAlive()) {
        //         val result = it.getActivityTransitionAnim()
        //         // Unlike onCreate, a null result here clears the stored animations, so later
        //         // transitions fall back to defaults. Each value is cast to Int, so a missing key
        //         // throws.
        //         if (result == null) {
        //             transitionAnims = null
        //         } else {
        //             transitionAnims = mapOf(
        //                 "toFrontEnterAnim" to (result["toFrontEnterAnim"] as Int),
        //                 "toFrontExitAnim" to (result["toFrontExitAnim"] as Int),
        //                 "toBackEnterAnim" to (result["toBackEnterAnim"] as Int),
        //                 "toBackExitAnim" to (result["toBackExitAnim"] as Int)
        //             )
        //         }
        //     }
        //     null
        // }
    }

    override fun restartApplet(newSessionId: String?, pagePath: String?, query: String?) {
        FLog.d(TAG, "restartApplet newSessionId:$newSessionId pagePath:$pagePath query:$query")
        val intent = activity.intent
        val appInfo = intent.getStringExtra("EXTRA_FIN_APP_INFO")
        resumeInfo(appInfo, pagePath, query)?.apply {
            intent.putExtra("EXTRA_FIN_APP_INFO", getGSon().toJson(this))
        }
        newSessionId?.let {
            intent.putExtra("sessionId", newSessionId)
        }
        // Clearing FLAG_ACTIVITY_SINGLE_TOP makes startActivity create a fresh instance instead of
        // delivering onNewIntent to this one.
        if (isKeepAlive()) {
            intent.flags = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP.inv()
        }
        if (!isKeepAlive()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        activity.startActivity(intent)
        activity.finish()
        // Called right after finish() so the restart shows no transition animation.
        activity.overridePendingTransition(0, 0)
    }

    /** The close button: the main process is told, and it closes the applet. */
    fun notifyNavigationBarClose() {
        (appletHome as FinAppletLoader).setServiceConnected(true)
        invokeAidlServerApi("onNavigationBarCloseButtonClicked") {
            try {
                it.finishRunningApplet(appId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }
    }

    override fun getPageEventInfo(): PageEventInfo {
        // The offline web page's event info waits, commented: the offline web manager keeps no
        // current path or query of its own (getCurrentPath, getQuery), its web view has no id, and
        // toPagePath, normalizePath and combineWith are in no file.
        // if (finAppInfo.isOfflineWeb) {
        //     val pageUrl = pageManager?.getCurrentPath()
        //     // The page falls back first to the web view URL, then to "/" when both are empty.
        //     var page = pageUrl.toPagePath().normalizePath()?.takeIf { it.isNotEmpty() }
        //     if (page == null) {
        //         val webUrl = pageManager?.getWebLayout()?.getWebView()?.url
        //         page = if (webUrl.isNotNullOrEmpty()) webUrl.toString() else "/"
        //     }
        //     val query = pageManager?.getQuery()
        //     val pageWebView =
        //         pageManager?.getWebLayout()?.getWebView()?.viewId.toString()
        //     val paramString = query.combineWith(pageWebView)
        //     return PageEventInfo(page, paramString)
        // }
        return super.getPageEventInfo()
    }

    /**
     * The screen's adapter, by device (ScreenAdapterFactory): its orientation policy (a phone's
     * pages choose theirs with pageOrientation, setPageOrientation).
     */
    val screenOrientationApi: FullscreenController get() = ScreenAdapterFactory.adapterOf(this)

    override fun onCreate() {
        // The environment learns of this activity before the base class starts creating content.
        FinAppEnv.onActivityCreate(appId, activity)
        super.onCreate()
        // The screen's adapter is made; it hears the screen's creation and turns.
        ScreenAdapterFactory.attach(activity as FinAppHomeActivity)
        initHandler()
        // The tab bar is made once the app config is read.
        registerInitCallback()
        // The launch begins with the cold start (the host's error, if it has one, is reported there).
        appletHome.finAppletStateManager.coldStart(error())
        // The transition animations wait, commented: the main process's getActivityTransitionAnim
        // reads animations that nothing in the code sets.
        // invokeAidlServerApi("getActivityTransitionAnim") {
        //     if (isKeepAlive()) {
        //         val result = it.getActivityTransitionAnim()
        //         if (result != null) {
        //             transitionAnims = mapOf(
        //                 "toFrontEnterAnim" to (result["toFrontEnterAnim"] as Int),
        //                 "toFrontExitAnim" to (result["toFrontExitAnim"] as Int),
        //                 "toBackEnterAnim" to (result["toBackEnterAnim"] as Int),
        //                 "toBackExitAnim" to (result["toBackExitAnim"] as Int)
        //             )
        //         }
        //     }
        //     null
        // }
    }

    override fun moveTaskToFront() {
        FLog.d(TAG, "moveTaskToFront")
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.let {
            // With no stored animations the options stay null and the system default animation is
            // used.
            var options: Bundle? = null
            transitionAnims?.let {
                val enterAnim = it["toFrontEnterAnim"] ?: 0
                val exitAnim = it["toFrontExitAnim"] ?: 0
                options = ActivityOptionsCompat.makeCustomAnimation(activity, enterAnim, exitAnim).toBundle()
            }

            am.moveTaskToFront(activity.taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION, options)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        pageManager?.destroyWebView()
        Bug5497Workaround.unregisterListener(activity, this)
        FinAppEnv.onActivityDestroy(appId, activity)
    }

    override fun onResume() {
        super.onResume()
        FinAppEnv.onActivityResume(appId, activity)
    }

    // 设置 tab bar 对象
    fun setTabBar(tabBar: TabBar) {
        this.tabBar = tabBar
    }

    /**
     * Throws if called before setTabBar, which may happen only once AppConfig finishes
     * initializing.
     */
    fun getTabBar(): TabBar {
        return tabBar
    }

    /** Whether the tab bar is made (the app config has been read). */
    fun hasTabBar(): Boolean = ::tabBar.isInitialized

    // 初始化 OfflineWebManager 对象
    fun initPageManager(api: ApiHost) {
        val pageManager = OfflineWebManager(this, api)
        // The view is attached before load() and the field is set only after load() returns.
        containerView().addView(pageManager.container, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        pageManager.setupListeners()
        pageManager.loadContent()
        this.pageManager = pageManager
    }

    override fun capturePicture(overKeyboard: Boolean, callback: (bitmap: Bitmap?) -> Unit) {
        if (finAppInfo.isOfflineWeb) {
            // With no page manager the callback receives null.
            callback(pageManager?.captureWebView(overKeyboard))
        } else if (finAppInfo.isGame) {
            gameManager.capturePicture(overKeyboard, callback)
        } else {
            super.capturePicture(overKeyboard, callback)
        }
    }

    // 初始化 AppLaunchParams
    // The launch container waits, commented, with the field above (nothing calls initContainer).
    // fun initContainer() {
    //     container = AppLaunchParams(this)
    //     containerView().addView(
    //         container!!.getView(),
    //         FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    //     )
    // }

    // 为游戏模式绑定 AppService 和 Api 实现
    fun attachServices(service: AppServiceView, api: ApiHost) {
        gameManager.bind(service, api)
        gameManager.attachTo(containerView())
    }

    // 监听 AppConfig 初始化完毕的回调
    fun registerInitCallback() {
        // The tab bar is built only after AppConfig is initialized, since TabBar reads it.
        appConfig.addOnInitializeCallback {
            setTabBar(TabBar(activity, appConfig))
        }
    }

    fun isTransitionCloseButtonHidden(): Boolean {
        // False when uiConfig is null.
        return (finAppConfig.uiConfig)?.isHideTransitionCloseButton == true
    }

    /**
     * 重启小程序
     */
    fun reLaunch() {
        // Throws if rootPath is null when reLaunch is called.
        val event = FinAppletApiEvent(
            name = "reLaunch",
            key = appConfig.rootPath!!,
            isKeyEvent = false,
            isDiscardedWhenBusy = true,
            handler = object : ApiEventHandler {
                override fun handle(event: FinAppletApiEvent): ApiEventHandler.HandleResult {
                    // WAIT_FOR_SIGNAL holds the event queue until the relaunch signals completion;
                    // otherwise the next event is handled immediately.
                    return if (reLaunchPages() == true) {
                        ApiEventHandler.HandleResult.WAIT_FOR_SIGNAL
                    } else {
                        ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT
                    }
                }
            }
        )
        enqueueEvent(event) { isRelaunch ->
            if (!isRelaunch) {
                reLaunchPages()
            }
        }
    }

    override fun onBackPressed(exitAnim: Boolean) {
        // A kept-alive applet finishes its activity, while any other applet only moves its task to
        // the back and stays alive.
        if (isKeepAlive()) {
            notifyClosed()
            activity.finish()
            transitionAnims?.let {
                val enterAnim = it["toBackEnterAnim"] ?: 0
                val exitAnim = it["toBackExitAnim"] ?: 0
                activity.overridePendingTransition(enterAnim, exitAnim)
            }
        } else {
            moveToBack(exitAnim)
            notifyClosed()
        }
    }

    fun onCapsuleCloseClicked() {
        val handler = FinAppProcessClient.capsuleHandler
        val result = AppInfoUtils.isMethodImplemented(handler, "onCloseButtonClick")
        if (handler != null && result) {
            handler.onCloseButtonClick(activity, appId, CapsuleHandler.CloseButtonClickHandler(this))
        } else {
            notifyNavigationBarClose()
        }
    }

    @Keep
    fun notifyUsingLocation(status: Int) {
        notifyUsing(status, UsingType.LOCATION)
    }

    @Keep
    fun notifyUsingRecord(status: Int) {
        notifyUsing(status, UsingType.RECORD)
    }

    fun resumeLaunch(appId: String, noReconnectOutdate: Boolean) {
        // Requests for another applet are ignored.
        if (appId != finAppInfo.appId) {
            FLog.d(TAG, "appId does not match, resumeLaunch is not executed")
            return
        }
        // When the reconnect is not out of date the activity simply finishes; otherwise release is
        // polled until allowed.
        if (!noReconnectOutdate) {
            activity.finish()
        } else {
            scheduleRelease()
        }
    }

    private fun notifyUsing(status: Int, type: UsingType) {
        capsuleView.notifyUsing(status, type)
    }

    // The offline web page's reset waits, commented: nothing calls it, and the offline web manager
    // has no reset that would tell what it clears.
    // fun resetPageManager() {
    //     pageManager?.reset()
    // }

    fun updateTaskDescription() {
        // Kept-alive applets leave the task description unchanged.
        if (isKeepAlive()) {
            return
        }
        val updateTaskDescription: (String, Bitmap?) -> Unit = { label, icon ->
            activity.setTaskDescription(ActivityManager.TaskDescription(label, icon))
        }
        val title = finAppInfo.appTitle.takeUnless { it.isNullOrEmpty() }
            ?: AppInfoUtils.getAppName(activity).nullToEmpty()
        // The title is shown at once without an icon. The icon replaces it after loading, and a
        // failed load keeps the text-only description.
        updateTaskDescription(title, null)
        val avatar = finAppInfo.appAvatar ?: return
        ImageLoader.get(activity).load(avatar, BitmapLoadCallback(updateTaskDescription, title))
    }

    private inner class BitmapLoadCallback(
        private val function: (String, Bitmap?) -> Unit,
        private val title: String
    ) :
        BitmapCallback {

        override fun onLoadSuccess(bitmap: Bitmap) {
            // Switches to the UI thread before updating the task description.
            activity.runOnUiThread {
                function(title, bitmap)
            }
        }

        override fun onLoadFailure() {
        }
    }

    fun applyFloatWindowConfig() {
        // Throws if uiConfig is null.
        with(finAppConfig.uiConfig!!) {
            floatWindowConfig?.let {
                if (it.floatMode) {
                    val layoutParams = rootView().layoutParams as ViewGroup.MarginLayoutParams
                    // x and y become the start and top margins, so the window is placed relative
                    // to its parent's start/top corner.
                    layoutParams.marginStart = it.x
                    layoutParams.topMargin = it.y
                    layoutParams.width = it.width
                    layoutParams.height = it.height
                    rootView().layoutParams = layoutParams
                    rootView().postInvalidate()
                    // After the new layout is applied, the page gets an orientationchange event so
                    // its content can adapt to the new size.
                    rootView().post {
                        pageStack?.getCurrentPage()?.pageWebView
                            ?.executeJavaScript("window.dispatchEvent(new Event('orientationchange'))", null)
                    }
                }
            }
        }
    }

    fun clearPendingMessages() {
        handler?.removeMessages(RELEASE_MESSAGE)
    }

    fun isReleased() = released

    override fun getPageContainer(): PageContainer? = pageStack

    override fun sendToServiceJSBridge(event: String, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        appletHome.sendToServiceJSBridge(event, params, viewId, callback)
    }

    /** The page stack joins the applet's screen, its pages reaching the API handlers. */
    override fun attachApplet(apiRegistry: ApiRegistry, apisManager: ApiHost, service: AppServiceView) {
        val stack = PageStack(this, apiRegistry, service)
        // A page switch is told on the pages layout's layout pass: the pages' hide and show.
        stack.addOnLayoutChangeListener(PageChangeListener(this))
        containerView().addView(stack, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        pageStack = stack
        // The pages' web layouts keep their content above the soft keyboard.
        Bug5497Workaround.attach(activity, this)
    }

    /** Replaces the page stack with the applet's root page; false when there is no stack. */
    private fun reLaunchPages(): Boolean =
        pageStack?.dispatchEvent("reLaunch", "{\"url\":\"/${appConfig.rootPath}\"}", false, RouteLogCallback("reLaunch")) == true

    companion object {
        private const val TAG = "AppHost"
        private const val RELEASE_MESSAGE = 0x6000
    }

}
