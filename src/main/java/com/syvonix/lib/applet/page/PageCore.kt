package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.ApiRegistry
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.keyboard.accessory.KeyboardAccessoryManager
import com.syvonix.lib.applet.cover.CoverLayout
import com.syvonix.lib.applet.cover.CoversManager
import com.syvonix.lib.applet.cover.map.NativeMapView
import com.syvonix.lib.applet.input.editor.ConfirmBar
import com.syvonix.lib.applet.input.editor.ConfirmBarView
import com.syvonix.lib.applet.input.editor.PageCoreController
import com.syvonix.lib.applet.input.editor.PageCoreView
import com.syvonix.lib.applet.input.editor.TextAreaConfirmBar
import com.syvonix.lib.applet.input.editor.TextEditorManager
import com.syvonix.lib.applet.main.host.HostActivityHelperFactory
import com.syvonix.lib.applet.utils.keyboard.KeyboardHeightProvider
import com.syvonix.lib.applet.j.m.h.timepicker.PickerHelper
import com.syvonix.lib.applet.keyboard.accessory.SwipeDismissFrameLayout
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.liveplayer.LivePlayerContainer
import com.syvonix.lib.applet.media.video.liveplayer.LivePusherContainer
import com.syvonix.lib.applet.nativeview.NativeViewManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasLayout
import com.syvonix.lib.applet.page.components.camera.CameraView
import com.syvonix.lib.applet.page.components.embed.xcomponent.XComponentHandlerRegistry
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.ToastView
import com.syvonix.lib.applet.page.view.refreshlayout.FinRefreshLayout
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebChromeClient
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewClient
import com.syvonix.lib.applet.page.view.webview.LoadContext
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.WebViewCallback
import com.syvonix.lib.applet.service.AppServiceView
import com.syvonix.lib.applet.webrtc.WebRTCView
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * One page of an applet, made for a page path: its web view (the page frame, into which the page's
 * package is loaded) inside the pull-down refresh layout, the page's route state (how it was opened
 * and closed, the route event it waits for) and the way between the page's JS, the service layer
 * and the page's components (callbacks by id, events to the page, to its web layer and to the
 * service layer under the page's web view id).
 */
@SuppressLint("ViewConstructor")
class PageCore @JvmOverloads constructor(
    val activity: FragmentActivity,
    val host: Host,
    /** The applet's JS-API handlers that the page's own calls reach. */
    private val apiRegistry: ApiRegistry?,
    path: String,
    private val listener: PageCoreListener? = null,
    /** The page's web view. */
    val pageWebView: PageWebView = PageWebView(activity, host)
) : FrameLayout(activity), PageJsBridge.PageEventListener, WebViewCallback {

    /** The page's path, e.g. "pages/index/index.html"; set again on a redirect. */
    var path: String = path

    /** How the page was last opened: appLaunch, navigateTo, redirectTo, navigateBack, switchTab, reLaunch. */
    var openType: String? = null
        private set

    /** How the page was left, i.e. how the page that replaced it was opened. */
    var closeType: String? = null

    /** The route event the page sends to the service layer once it can take it; null until a route starts. */
    var onAppRouteEvent: String? = null
        private set

    /** Set once the page's package has been loaded into the service layer; routes wait for it. */
    private var navigationReady = false

    /** When the page was last shown (ms), for the stay time reported on hide. */
    var startShowTimestamp: Long = 0L
        private set

    /** This page's number among the pages of the process. */
    val pageCoreId: Int = ID.incrementAndGet()

    /** The page's URL in its web layer, when an HTML web view is shown over the page. */
    var htmlWebViewUrl: String? = null

    /**
     * The page's `<web-view>` layer over its web view, hidden until the page's script inserts one
     * (insertHTMLWebView); its client checks each URL the HTML page opens against the applet's
     * business domains, a refused one showing the check's tips (onUrlBlocked).
     */
    val htmlWebLayout = LoadContext(host, apiRegistry, FinHTMLWebViewClient(host, this),
        FinHTMLWebChromeClient(activity).also { it.host = host }, null).apply { visibility = GONE }

    /** The page's load failure, while it lasts, for the launcher to show (ErrorState) when the applet is launched again. */
    var error: Error? = null
        private set

    /** The page's error view (ErrorState shows it); its retry loads the page's packages again. */
    val errorView = ErrorView(activity).also { it.onRetry = { onPageLaunchRetry() } }

    /** The user agent of the page's web view. */
    val currentPageUserAgent: String?
        get() = pageWebView.settings?.userAgentString

    /** The title set for this page at run time (setNavigationBarTitle); null means the app config's title. */
    var navigationBarTitle: String? = null

    /** Whether the applet showed the forward (share) item in this page's more menu (showShareMenu). */
    var showForwardMenuByAppletApi: Boolean = false

    /** Whether a same-layer video of this page is shown full screen. */
    var videoEmbeddedFullScreen: Boolean = false

    val finRefreshLayout: FinRefreshLayout = FinRefreshLayout(activity)

    /** The layer of the page's canvases: insertCanvas, updateCanvas, removeCanvas. */
    val canvasLayout = CanvasLayout(activity).also { it.initWith(this) }

    /** The layer of the page's native views (the host app's views a page shows over itself). */
    private val nativeViewLayout = FrameLayout(activity)

    /** The page's native views: showNativeView, updateNativeView, hideNativeView and their tasks. */
    val nativeViewManager by lazy { NativeViewManager(activity, this, nativeViewLayout) }

    /** The layer of the page's keyboard accessories, hidden while none shows; a drag on it hides the keyboard. */
    private val keyboardAccessoryLayout = SwipeDismissFrameLayout(activity).apply { visibility = GONE }

    /** The page's keyboard accessories: insertKeyboardAccessory, updateKeyboardAccessory, removeKeyboardAccessory. */
    val keyboardAccessoryManager by lazy { KeyboardAccessoryManager(this, keyboardAccessoryLayout) }

    /** The input whose native editor has the focus, -1 for none. */
    val currentInputId: Long
        get() = textEditorManager.getFocusedInputId()

    /** The layers of the page's cover views, the fixed ones in their own, over its web view and components. */
    private val coverLayout = CoverLayout(activity)
    private val fixedCoverLayout = CoverLayout(activity)

    /** The page's cover views (text, image and scroll covers, animateCoverView); a cover may go into the page's camera or a video. */
    val coversManager by lazy { CoversManager(host, this, coverLayout, fixedCoverLayout, listOf(cameraLayout, videoPlayerContainer)) }

    /** The page's native maps (insertNativeMap ...): the maps plug-in's, or the host app's own. */
    val nativeMapView = NativeMapView(activity, this)

    /** The layer of the page's native input and text area editors, over its web view; it moves with the page for the keyboard. */
    private val editorLayout = PageCoreView(this)

    /** The page's native editors: showKeyboard, updateInput, removeNativeInput and their text-area kin. */
    val textEditorManager: PageCoreController by lazy { TextEditorManager(activity, this, editorLayout) }

    /** The soft keyboard's height over the page's screen (its measuring popups open once the page is laid out). */
    private val popupKeyboardHeightProvider = lazy {
        HostActivityHelperFactory(activity)().also { post { if (isAttachedToWindow) it.showPopups() } }
    }

    val keyboardHeightProvider: KeyboardHeightProvider by popupKeyboardHeightProvider

    /** The layer of the text areas' confirm bar, above the keyboard; hidden while no text area asks for it. */
    private val confirmBarLayout = FrameLayout(activity).apply { visibility = GONE }

    val textAreaConfirmBarManager: ConfirmBar by lazy { ConfirmBarView(this, confirmBarLayout) }

    val textAreaConfirmBar: TextAreaConfirmBar
        get() = textAreaConfirmBarManager.getConfirmBar()

    /** The page's toast (the loading toast while its packages download), over the page. */
    val toastView = ToastView(activity)

    /** The host app's XComponent handlers of this page's XComponents, by component id. */
    val appletXComponentManager = XComponentHandlerRegistry()

    /** Holds the views of the page's same-layer XComponents, under the page's web view; they are drawn into their widget's surface. */
    val xComponentContainer: FrameLayout? = FrameLayout(activity)

    /** The page's same-layer widgets (TBS web view only): registers their tags with the web view's engine. */
    val embeddedManager = EmbeddedManager(this)

    /** The layer of the page's videos, over its web view. */
    val videoPlayerContainer by lazy {
        VideoPlayerContainer(this).also { addView(it, indexOfChild(finRefreshLayout) + 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    /** The layer of the page's live players (showLivePlayer ...), made when the page first shows one. */
    private val livePlayerContainerLazy = lazy {
        LivePlayerContainer(host).also { it.attachPageCore(this, host.appConfig); addView(it, 2, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }
    val livePlayerContainer by livePlayerContainerLazy

    /** The layer of the page's live pusher (showLivePusher ...), made when the page first shows one. */
    private val livePusherContainerLazy = lazy {
        LivePusherContainer(host).also { it.attachPageCore(this, host.appConfig); addView(it, 2, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }
    val livePusherContainer by livePusherContainerLazy

    private val navigationListeners = CopyOnWriteArrayList<NavigationListener>()

    /** The page's JS bridge: the page script's calls and publishes come through it. */
    private val jsBridge = PageJsBridge(pageWebView)

    init {
        jsBridge.setEventListener(this)
        pageWebView.setJSBridge(host, jsBridge)
        finRefreshLayout.addView(
            pageWebView,
            // The refresh layout measures its children with their margins.
            ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        addView(xComponentContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(finRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(htmlWebLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(canvasLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(nativeViewLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(nativeMapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(coverLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(fixedCoverLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(editorLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(confirmBarLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(keyboardAccessoryLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(toastView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The page frame of the applet's source folder; the page's package goes into it.
        pageWebView.loadUrl(Uri.fromFile(File(host.appConfig.getMiniAppSourcePath(activity), PAGE_FRAME)).toString())
    }

    /** The page view that holds this page core (its listener), if any. */
    val page: PageView?
        get() = listener as? PageView

    /** The id the page's JS and the service layer know this page by. */
    fun getViewId(): Int = pageWebView.viewId

    fun addListener(listener: NavigationListener) {
        navigationListeners.addIfAbsent(listener)
    }

    fun removeListener(listener: NavigationListener) {
        navigationListeners.remove(listener)
    }

    fun setOpenType(openType: String?) {
        this.openType = openType
    }

    /**
     * Starts a route to this page ([openType] as the route API names it): the navigation listeners
     * are told, and the route event waits in [onAppRouteEvent] until the page's package is in the
     * service layer, then goes out (dispatchPendingAppRoute).
     */
    fun loadContent(openType: String) {
        FLog.d(TAG, "loadContent($openType) page@${getViewId()} $path")
        setOpenType(openType)
        navigationListeners.forEach { it.onNavigationStart(openType) }
        onAppRouteEvent = JSONObject()
            .put("path", path.substringBefore('?'))
            .put("query", path.substringAfter('?', ""))
            .put("openType", openType)
            .put("webviewId", getViewId())
            .toString()
        if (navigationReady) {
            dispatchPendingAppRoute()
        } else {
            // The page's packages go into the service layer first (PackageLoader); then the route goes.
            runAsync(task = PackageLoader(this))
        }
    }

    /** Sends the waiting route event (onAppRoute) to the service layer, once. */
    fun dispatchPendingAppRoute() {
        val event = onAppRouteEvent ?: return
        if (!navigationReady) {
            return
        }
        onAppRouteEvent = null
        sendToServiceJSBridge("onAppRoute", event)
        openType?.let { type -> navigationListeners.forEach { it.onNavigationEnd(type) } }
    }

    /** The page's frame has its DOM: a route waiting for it goes out. */
    fun onDomContentLoaded() {
        dispatchPendingAppRoute()
    }

    /**
     * A call of the page's script (invokeHandler) that no synchronous handler answered: the page's
     * listener is told, then the call goes to the page's manager of its kind (native views, canvases,
     * covers, camera, videos) or else to the applet's JS-API handlers, and its answer comes back to
     * the page under [callbackId].
     */
    override fun onBridgeEvent(webView: PageWebView, event: String?, params: String?, callbackId: String?) {
        listener?.onBridgeEvent(this, event, params, callbackId)
        when (event) {
            "showNativeView" -> nativeViewManager.showNativeView(params, callbackId)
            "updateNativeView" -> nativeViewManager.updateNativeView(params, callbackId)
            "hideNativeView" -> nativeViewManager.hideNativeView(params, callbackId)
            "invokeNativeViewTask" -> nativeViewManager.invokeNativeViewTask(params, callbackId)
            "showLivePlayer" -> livePlayerContainer.showLivePlayer(params, callbackId)
            "updateLivePlayer" -> livePlayerContainer.updateLivePlayer(params, callbackId)
            "removeLivePlayer" -> livePlayerContainer.removeLivePlayer(params, callbackId)
            "showLivePusher" -> livePusherContainer.showLivePusher(params, callbackId)
            "updateLivePusher" -> livePusherContainer.updateLivePusher(params, callbackId)
            "removeLivePusher" -> livePusherContainer.removeLivePusher(params, callbackId)
            "insertVideoPlayer" -> videoPlayerContainer.insertVideoPlayer(params, callbackId)
            // A video's play, pause, seek, danmu, full screen; its new source, poster, danmaku list (by videoPlayerId).
            "setPlaybackState" -> onVideoCall(event, params, callbackId, ::VideoPlaybackStateAction)
            "setSource" -> onVideoCall(event, params, callbackId, ::VideoSetSourceAction)
            "setPoster" -> onVideoCall(event, params, callbackId, ::VideoPosterAction)
            "setDanmaku" -> onVideoCall(event, params, callbackId, ::VideoDanmakuAction)
            "insertTextView" -> coversManager.insertTextView(params, callbackId)
            "updateTextView" -> coversManager.updateTextView(params, callbackId)
            "removeTextView" -> coversManager.removeTextView(params, callbackId)
            "insertImageView" -> coversManager.insertImageView(params, callbackId)
            "updateImageView" -> coversManager.updateImageView(params, callbackId)
            "removeImageView" -> coversManager.removeImageView(params, callbackId)
            "insertScrollView" -> coversManager.insertScrollView(params, callbackId)
            "updateScrollView" -> coversManager.updateScrollView(params, callbackId)
            "removeScrollView" -> coversManager.removeScrollView(params, callbackId)
            "animateCoverView" -> coversManager.animateCoverView(params, callbackId)
            // The page's <camera>; its photos, recordings and removal come from the service layer (cameraContextInvoke).
            "insertCamera" -> cameraLayout.openCamera(params, callbackId)
            "updateCamera" -> cameraLayout.updateCamera(params, callbackId)
            "insertCanvas" -> canvasLayout.insertCanvas(params, callbackId)
            "updateCanvas" -> canvasLayout.updateCanvas(params, callbackId)
            "removeCanvas" -> canvasLayout.removeCanvas(params, callbackId)
            // An accessory is lifted by the keyboard once its input's editor has the focus (showKeyboardAccessory).
            "insertKeyboardAccessory" -> keyboardAccessoryManager.insertKeyboardAccessory(0, params, callbackId)
            "updateKeyboardAccessory" -> keyboardAccessoryManager.updateKeyboardAccessory(params, callbackId)
            "removeKeyboardAccessory" -> keyboardAccessoryManager.removeKeyboardAccessory(params, callbackId)
            // The page's WebRTC videos and audios, rendered by the host app's WebRTC plug-in.
            "insertWebRTCVideo", "updateWebRTCVideo", "removeWebRTCVideo", "insertWebRTCAudio", "updateWebRTCAudio", "removeWebRTCAudio" ->
                webRTCView.dispatchEvent(event, params, callbackId)
            "insertNativeMap", "updateNativeMap", "updateNativeMapMarkers", "removeNativeMap" ->
                nativeMapView.handleMapCall(event, params, callbackId)
            // The native editors of the page's inputs and text areas.
            "showKeyboard" -> textEditorManager.showKeyboard(params, callbackId)
            "updateInput" -> textEditorManager.updateInput(params, callbackId)
            "removeNativeInput" -> textEditorManager.removeNativeInput(params, callbackId)
            "textarea_showKeyboard" -> textEditorManager.showTextAreaKeyboard(params, callbackId)
            "textarea_updateInput" -> textEditorManager.updateTextAreaBridge(params, callbackId)
            "removeNativeTextArea" -> textEditorManager.removeNativeTextArea(params, callbackId)
            // The bottom-sheet pickers answer under the call's id (a choice, cancel or fail).
            "showDatePickerView" -> PickerHelper.showDatePickerView(activity, params, callbackId, this)
            "showTimePickerView" -> PickerHelper.showTimePickerView(activity, params, callbackId, this)
            "showPickerView" -> PickerHelper.showPickerView(activity, params, callbackId, this)
            "showMultiPickerView" -> PickerHelper.showMultiPickerView(activity, params, callbackId, this)
            "updateMultiPickerView" -> PickerHelper.updateMultiPickerView(activity, params, callbackId, this)
            "showRegionPickerView" -> PickerHelper.showRegionPickerView(activity, params, callbackId, this)
            // The page's <web-view>: its src loads in the web layer over the page, until removed.
            "insertHTMLWebView", "updateHTMLWebView" -> {
                JSONObject(params ?: "{}").optString("src").takeIf { it.isNotEmpty() }?.let { showHtmlWebLayer(it) }
                invokeCallbackHandler(callbackId, apiOkString(event))
            }
            "removeHTMLWebView" -> {
                closeHtmlWebLayer()
                invokeCallbackHandler(callbackId, apiOkString(event))
            }
            else -> apiRegistry?.invokeAsync(Event(event, params, callbackId), jsBridge)
        }
    }

    /** A page's call on its video [event] (the player's id and the call's params): handed to the video layer, then answered. */
    private fun onVideoCall(event: String, params: String?, callbackId: String?, action: (String, String) -> (VideoPlayerContainer) -> Unit) {
        action(JSONObject(params ?: "{}").optString("videoPlayerId"), params ?: "{}")(videoPlayerContainer)
        invokeCallbackHandler(callbackId, apiOkString(event))
    }

    /** The layer of the page's WebRTC videos (under its covers), made when the page first asks for one. */
    private val webRTCView by lazy {
        WebRTCView(activity, this).also { addView(it, indexOfChild(coverLayout), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    /** The page's camera component (`<camera>`), made and attached to the page when first asked for. */
    val cameraLayout: CameraView by lazy { CameraView(activity).also { it.attach(this, host.appConfig); addView(it) } }

    /** A native view's task that the applet's API handlers run for the applet (invokeNativeViewTask). */
    fun callNativeView(params: String, callback: ICallback) {
        nativeViewManager.invokeNativeViewTask(params, callback)
    }

    /** A live player's task that the applet's API handlers run for the applet (invokeLivePlayerTask). */
    fun callLivePlayer(params: String, callback: ICallback) {
        livePlayerContainer.invokeLivePlayerTask(params, callback)
    }

    /** A live pusher's task that the applet's API handlers run for the applet (invokeLivePusherTask). */
    fun callLivePusher(params: String, callback: ICallback) {
        livePusherContainer.invokePusherTask(params, callback)
    }

    /**
     * A publish of the page's script (publishHandler): it goes on to the service layer as coming
     * from this page; the page frame's DOMContentLoaded lets a waiting route go out.
     */
    override fun onAfterBridgeEvent(webView: PageWebView, event: String?, params: String?, webViewIds: String?) {
        if (event == "custom_event_DOMContentLoaded") {
            onDomContentLoaded()
        }
        if (event != null) {
            sendToServiceJSBridge(event, params)
        }
        listener?.onAfterBridgeEvent(this, event, params, webViewIds)
    }

    /** Answers a page-side call (an API the page's JS called) under its callback id. */
    fun invokeCallbackHandler(callbackId: String?, result: String?) {
        pageWebView.executeJavaScript(
            String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result),
            null
        )
    }

    /** An editor's keyboard shows ([height] px): its input's accessory rides on it, else a text area's confirm bar. */
    fun onKeyboardHeightChanged(inputId: Long, height: Int, isTextArea: Boolean) {
        if (!keyboardAccessoryManager.showKeyboardAccessory(inputId, height) && isTextArea) {
            textAreaConfirmBarManager.show(height)
        }
    }

    /** An editor's editing ended: its accessory and the confirm bar go. */
    fun clearTextAreaAndKeyboard(inputId: Long) {
        keyboardAccessoryManager.hideKeyboardAccessory(inputId)
        textAreaConfirmBarManager.hide()
    }

    /** While an editor holds the keyboard (holdKeyboard), the page's web view cannot take its focus. */
    fun setHoldKeyboard(hold: Boolean) {
        finRefreshLayout.descendantFocusability = if (hold) FOCUS_BLOCK_DESCENDANTS else FOCUS_AFTER_DESCENDANTS
    }

    fun clearHoldKeyboard() {
        setHoldKeyboard(false)
    }

    /** Sends an event to the page's JS (FinChatJSBridge.subscribeHandler). */
    fun sendToPageJSBridge(event: String?, params: String?) {
        pageWebView.sendToPageJSBridge(event, params, null, null)
    }

    /** Sends an event to the page's web layer. */
    fun sendToWebJSBridge(event: String?, params: String?) {
        pageWebView.sendToWebJSBridge(event, params, null, null)
    }

    /** Sends an event to the service layer as coming from this page. */
    fun sendToServiceJSBridge(event: String, params: String?) {
        host.sendToServiceJSBridge(event, params, getViewId(), null)
    }

    fun sendToServiceJSBridgeOf(event: String, params: String?) {
        sendToServiceJSBridge(event, params)
    }

    /** The page comes to the front: its web view runs again and the show time starts. */
    fun onShow() {
        startShowTimestamp = System.currentTimeMillis()
        videoPlayerContainer.setPagePaused(false)
        if (livePlayerContainerLazy.isInitialized()) livePlayerContainer.resume()
        if (livePusherContainerLazy.isInitialized()) livePusherContainer.onPageResume()
        pageWebView.onResume()
        textEditorManager.onResume()
    }

    /** The page goes behind another or away. */
    fun onPageHide() {
        videoPlayerContainer.setPagePaused(true)
        if (livePlayerContainerLazy.isInitialized()) livePlayerContainer.pause()
        if (livePusherContainerLazy.isInitialized()) livePusherContainer.onPagePause()
        pageWebView.onPause()
        textEditorManager.onPause()
    }

    fun onResume() {
        pageWebView.onResume()
        textEditorManager.onResume()
    }

    fun onPause() {
        pageWebView.onPause()
        textEditorManager.onPause()
    }

    /** Whether the page's frame has its DOM, so that a scroll (pageScrollTo) can be made. */
    fun isDomContentLoaded(): Boolean = pageWebView.isDomContentLoaded

    /** Answers the page's pageScrollTo call under [callbackId], the page's scroll having started. */
    fun scrollTo(callbackId: String) {
        invokeCallbackHandler(callbackId, apiOkString("pageScrollTo"))
    }

    fun isHtmlWebLayerVisible(): Boolean = htmlWebViewUrl != null

    private fun showHtmlWebLayer(src: String) {
        if (src != htmlWebViewUrl) {
            htmlWebLayout.loadUrl(src)
        }
        htmlWebViewUrl = src
        htmlWebLayout.visibility = VISIBLE
    }

    /** The page's web layer goes, with the page it showed. */
    fun closeHtmlWebLayer() {
        htmlWebViewUrl = null
        htmlWebLayout.webView.loadUrl("about:blank")
        htmlWebLayout.visibility = GONE
    }

    /** The back key: the page's web layer goes back in its own history first; false when it has none. */
    fun goBackHtmlWebView(): Boolean {
        if (!isHtmlWebLayerVisible() || !htmlWebLayout.canGoBack()) {
            return false
        }
        htmlWebLayout.goBack()
        return true
    }

    /** The web layer's client refused a URL: its tips show in the layer. */
    override fun onUrlBlocked(result: DomainCheckResult, url: String) {
        htmlWebLayout.showDomainCheckPage(result)
    }

    private fun setError(code: Int, message: String) {
        error = Error(code, message, message)
    }

    /** The page's packages loaded: a failure shown before (and retried) goes. */
    private fun clearError() {
        error = null
        errorView.visibility = GONE
    }

    /** The page's launch is tried again: its packages load anew (the route still waits for them). */
    fun onPageLaunchRetry() {
        runAsync(task = PackageLoader(this))
    }

    /** Whether the page's pull-down refresh is on: PageView reads it before starting a refresh. */
    override fun isEnabled(): Boolean = finRefreshLayout.isEnabled

    fun enablePullDownRefreshIfNeeded() {
        finRefreshLayout.isEnabled = true
    }

    fun disablePullDownRefresh() {
        finRefreshLayout.isEnabled = false
    }

    fun destroy() {
        navigationListeners.clear()
        keyboardAccessoryManager.onDestroy()
        textEditorManager.onDestroy()
        if (popupKeyboardHeightProvider.isInitialized()) {
            popupKeyboardHeightProvider.value.dismiss()
        }
        pageWebView.setDestroyed(true)
        pageWebView.destroy()
        htmlWebLayout.webView.destroy()
    }

    /** Told of the page's bridge events (the page's JS calls and publishes), before and after the page handles them. */
    interface PageCoreListener {
        fun onBridgeEvent(core: PageCore, event: String?, params: String?, data: String?)

        fun onAfterBridgeEvent(core: PageCore, event: String?, params: String?, data: String?)
    }

    companion object {
        private const val TAG = "PageCore"
        private const val PAGE_FRAME = "view.html"
        private val ID = AtomicInteger()

        /** The running applet's context (its package manager, web views, launch timings). */
        @JvmStatic
        fun getFinContextOf(core: PageCore): FinContext = core.host.finContext

        @JvmStatic
        fun getFinAppInfoOf(core: PageCore): FinAppInfo = core.host.finAppInfo

        /** The applet's service layer, which the page's packages are loaded into. */
        @JvmStatic
        fun getAppServiceOf(core: PageCore): AppServiceView = core.host.appletHome.appService

        @JvmStatic
        fun setNavigationReady(core: PageCore, ready: Boolean) {
            core.navigationReady = ready
        }

        @JvmStatic
        fun dispatchPendingAppRouteOf(core: PageCore) {
            core.dispatchPendingAppRoute()
        }

        @JvmStatic
        fun setErrorOf(core: PageCore, code: Int, message: String) {
            core.setError(code, message)
        }

        @JvmStatic
        fun clearErrorFor(core: PageCore) {
            core.clearError()
        }
    }
}
