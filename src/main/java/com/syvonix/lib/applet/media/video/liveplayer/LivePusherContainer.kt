/*
 * Hosts native live-pusher views for one page and connects the page's JS bridge calls to them.
 * showLivePusher parses the request, and addPusher creates the pusher through LivePusherManager.
 * The pusher view is wrapped in a FrameLayout tagged with its nativeViewId, placed by style
 * margins, recorded in livePusherViews, and given a picture-in-picture session. invokePusherTask,
 * updateLivePusher and removeLivePusher act only on pushers already recorded in livePusherViews.
 * Their results return either through pageCore.invokeCallbackHandler or through the widget-ready
 * bridge callback. Page pause/resume and activity lifecycle events stop and restart the pushers,
 * with pageResumed deciding whether activity events apply. attachPageCore must run before any call
 * that touches pageCore.
 */
package com.syvonix.lib.applet.media.video.liveplayer

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.pip.LivePusherSession
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt.getLifecycleRegistry
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.NavigationListener
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.widget.AppletFrameLayout
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class LivePusherContainer(private val host: Host) : AppletFrameLayout(host.activity) {
    companion object {
        private const val TAG = "LivePusherContainer"
    }

    // The container is made when the shown page first shows a pusher.
    private var pageResumed = true

    /**
     * Passed as the data argument to every start, stop and preview call made by the lifecycle
     * code, so those calls carry a CONTROL_TYPE of byPageLifecycle instead of data from the page.
     */
    private val controlParams = mapOf("CONTROL_TYPE" to "byPageLifecycle")
    /**
     * Keyed by nativeViewId and holding the inner pusher view, not its FrameLayout wrapper; the
     * wrapper is found by tag. Because showLivePusher refuses a second pusher while this map is
     * non-empty, that path leaves at most one entry.
     */
    val livePusherViews = mutableMapOf<String, View>()
    /**
     * Set only by attachPageCore; pageCoreId and every method that reports to the page throw
     * UninitializedPropertyAccessException if called before it.
     */
    private lateinit var pageCore: PageCore
    /**
     * Flag stored on the pusher itself: written by applyAutoPushState when pausing and read by
     * resumePushers to decide whether pushing restarts.
     */
    private val autoPushKey = "autoPushIfResume"

    /**
     * Observes the host activity while this view is attached and acts only while pageResumed is
     * true. An activity pause or resume on a page that onPagePause already paused therefore does
     * nothing, and false marks these calls as activity-driven.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onPause() {
            super.onPause()
            if (pageResumed) {
                pausePushers(false)
            }
        }

        override fun onResume() {
            super.onResume()
            if (pageResumed) {
                resumePushers(false)
            }
        }
    }

    val pageCoreId: Int
        get() = pageCore.pageCoreId

    fun onPageResume() {
        pageResumed = true
        resumePushers(true)
    }

    /**
     * Records each session's isPipEnabled, true only when its pusher is in state 37, but only on
     * the first pause. A repeated pause would otherwise overwrite the flag with the already-paused
     * state.
     */
    fun onPagePause() {
        if (pageResumed) {
            livePusherViews.keys.forEach {
                LivePusherManager.getSession(it)?.let { session ->
                    session.isPipEnabled = session.pusher?.state == 37
                }
            }
        }
        // Cleared before pausePushers so the activity observer ignores later activity pause/resume
        // events until onPageResume sets it again.
        pageResumed = false
        pausePushers(true)
    }

    /**
     * State is read before the stop call, so the stored flag reflects the state at pause time.
     * State 32 stores true and calls livePusherStop. State 34 with autopush stores true and only
     * stops the preview. State 34 without autopush stores false and stops the preview.
     */
    private fun applyAutoPushState(pusher: ILivePusher?, eventHandler: ILivePusher.EventHandler?) {
        //页面退到后台时，若正在推流，或设置了autopush属性且状态为34，则将autoPushIfResume键设置为true
        //页面回到前台时据此自动启动推流
        val autoPush = if (isLive(pusher)) {
            true
        } else {
            pusher?.livePusherParams?.autopush == true && pusher?.state == 34
        }
        pusher?.setBooleanValue(autoPushKey, autoPush)
        if (isLive(pusher)) {
            eventHandler?.livePusherStop(controlParams, NoopNativeViewCallback())
        } else {
            eventHandler?.livePusherStopPreview(controlParams, NoopNativeViewCallback())
        }
    }

    /**
     * A fresh event handler is built from the stored view on each pass. Ids with no pusher in
     * LivePusherManager fall through the null-safe calls without effect. The preview always
     * restarts, while pushing restarts only under the condition below.
     */
    private fun resumePushers(argFromOnResume: Boolean) {
        livePusherViews.forEach { (pusherId, view) ->
            val pusher = LivePusherManager.getPusher(pusherId)
            val eventHandler = pusher?.onCreateEventHandler(context, pusherId, view)
            pusher?.onPageResume(argFromOnResume)
            eventHandler?.livePusherStartPreview(controlParams, NoopNativeViewCallback())
            // The state is checked after startPreview has been called, so it is the post-preview
            // state that must equal 34 together with the stored flag.
            if (pusher != null && pusher.getBooleanValue(autoPushKey) && pusher.state == 34 && eventHandler != null) {
                eventHandler.livePusherStart(controlParams, NoopNativeViewCallback())
            }
        }

    }

    /**
     * onPagePause on the pusher runs before applyAutoPushState, which then stops either pushing or
     * just the preview.
     */
    private fun pausePushers(argFromOnPause: Boolean) {
        livePusherViews.forEach { (pusherId, view) ->
            val pusher = LivePusherManager.getPusher(pusherId)
            val eventHandler = pusher?.onCreateEventHandler(context, pusherId, view)
            pusher?.onPagePause(argFromOnPause)
            applyAutoPushState(pusher, eventHandler)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Added here and removed in onDetachedFromWindow, so the observer lives exactly as long as
        // the view is attached.
        getLifecycleRegistry(host.activity).addObserver(lifecycleObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // For each pusher, the pusher is destroyed and its session removed. The PiP window is
        // closed only when that session is the one currently shown in PiP and has not been marked
        // paused, which PipStateListener does on a pop navigation.
        livePusherViews.forEach { (pusherId, view) ->
            LivePusherManager.destroyPusher(context, pusherId, view)
            LivePusherManager.removeSession(pusherId)?.let {
                if (!it.isPaused && it == PlayerWindowManager.livePusherInPipMode) {
                    it.closePipMode()
                }
            }
        }
        // Emptied so a later attach starts with no pushers and a new showLivePusher is accepted.
        livePusherViews.clear()
        getLifecycleRegistry(host.activity).removeObserver(lifecycleObserver)
    }

    fun attachPageCore(core: PageCore, config: AppConfig) {
        pageCore = core
    }

    /**
     * A known id reports success at once without creating anything, and a null context or a null
     * pusher from createPusher reports failure. On the creation path, success is reported only
     * when the pusher callback delivers a state change containing onPusherPermissionComplete.
     */
    private fun addPusher(params: ShowNativeViewParams, finish: (isSuccess: Boolean) -> Unit) {
        if (livePusherViews.containsKey(params.nativeViewId)) {
            finish(true)
            return
        }
        if (context == null) {
            finish(false)
            return
        }
        // The JSON round trip turns the loosely typed params into LivePusherParams.
        val pusherParams = gSon.fromJson(gSon.toJson(params.params), LivePusherParams::class.java)
        val targetUrl = LivePusherSession.buildUrl(pageCore, pusherParams?.url)
        //whether the targetUrl equals the pipModeUrl
        val urlEquals =
            if (targetUrl.isNotEmpty()) PlayerWindowManager.livePusherInPipMode?.getUrl() == targetUrl else false
        // urlEquals is read before this close call, and an empty target URL never counts as
        // matching the PiP session.
        PlayerWindowManager.closeLivePusherPipMode(host)

        LivePusherManager.createPusher(pageCore.host, params.nativeViewId)?.let { pusher ->
            val pusherView = pusher.onCreateLivePusher(
                context,
                pusherParams,
                params,
                createPusherCallback(params.nativeViewId) {
                    //report success shortly after the permission callback
                    postDelayed({
                        finish(true)
                    }, 200)
                })

            val style = params.style
            FLog.d(TAG, "addLivePusher style=$style")
            val width = NumberUtils.toPixels(style?.width, context)
            val height = NumberUtils.toPixels(style?.height, context)
            // Width and height become the wrapper's size and left/top become its margins; for
            // example, a style of left 10 and top 20 is converted by NumberUtils.toPixels and
            // placed at those offsets inside this container.
            val lp = LayoutParams(width, height)
            val left = NumberUtils.toPixels(style?.left, context)
            val top = NumberUtils.toPixels(style?.top, context)
            lp.leftMargin = left
            lp.topMargin = top
            // Stored on the view so updateLivePusher can recover the layering choice later, since
            // update requests have it overwritten from this tag.
            pusherView.setTag(R.id.fin_live_same_layer, params.isSameLayer)
            updatePusherVisibility(pusherView, params.isSameLayer, pusherParams.hide)
            // The wrapper carries the nativeViewId tag that updatePusherLocation and
            // removeLivePusher use with findViewWithTag, while the pusher view fills it.
            val frameLayout = FrameLayout(context).apply {
                tag = params.nativeViewId
                addView(
                    pusherView,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                )
            }
            addView(frameLayout, lp)
            livePusherViews[params.nativeViewId] = pusherView
            attachPip(pusher, pusherView, urlEquals)
        } ?: kotlin.run {
            finish(false)
        }
    }

    /**
     * Task results reach nativeViewCallback through LivePusherTaskCallback, which turns result
     * maps into JSONObjects.
     */
    fun invokePusherTask(data: String, nativeViewCallback: ICallback) {
        FLog.d(TAG, "invokeLivePusherTask $data")
        val params = try {
            gSon.fromJson(data, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // An unknown pusher or view, or a pusher without an event handler, fails the call;
        // unparsable data above returns without calling nativeViewCallback.
        val pusher = LivePusherManager.getPusher(params.nativeViewId) ?: return nativeViewCallback.onFail()
        val view = livePusherViews[params.nativeViewId] ?: return nativeViewCallback.onFail()
        dispatchPusherEvent(
            pusher.onCreateEventHandler(
                context,
                params.nativeViewId,
                view
            ) ?: return nativeViewCallback.onFail(), params,
            LivePusherTaskCallback(nativeViewCallback)
        )
    }

    private fun dispatchPusherEvent(
        eventHandler: ILivePusher.EventHandler,
        params: InvokeNativeViewTaskParams,
        callback: INativeView.ICallback
    ) {
        // Names must match exactly. An unknown eventName falls into the else branch, where the
        // callback is never invoked.
        when (params.eventName) {
            "livePusherSnapshot" -> {
                eventHandler.livePusherSnapshot(params.data, callback)
            }
            "livePusherStartPreview" -> {
                eventHandler.livePusherStartPreview(params.data, callback)
            }
            "livePusherStopPreview" -> {
                eventHandler.livePusherStopPreview(params.data, callback)
            }
            "livePusherStart" -> {
                eventHandler.livePusherStart(params.data, callback)
            }
            "livePusherStop" -> {
                eventHandler.livePusherStop(params.data, callback)
            }
            "livePusherPause" -> {
                eventHandler.livePusherPause(params.data, callback)
            }
            "livePusherResume" -> {
                eventHandler.livePusherResume(params.data, callback)
            }
            "livePusherSwitchCamera" -> {
                eventHandler.livePusherSwitchCamera(params.data, callback)
            }
            "livePusherPlayBGM" -> {
                eventHandler.livePusherPlayBGM(params.data, callback)
            }
            "livePusherStopBGM" -> {
                eventHandler.livePusherStopBGM(params.data, callback)
            }
            "livePusherPauseBGM" -> {
                eventHandler.livePusherPauseBGM(params.data, callback)
            }
            "livePusherResumeBGM" -> {
                eventHandler.livePusherResumeBGM(params.data, callback)
            }
            "livePusherSetBGMVolume" -> {
                eventHandler.livePusherSetBGMVolume(params.data, callback)
            }
            "livePusherSetMICVolume" -> {
                eventHandler.livePusherSetMICVolume(params.data, callback)
            }
            "livePusherToggleTorch" -> {
                eventHandler.livePusherToggleTorch(params.data, callback)
            }
            else -> {
                //ignore
            }
        }
    }

    /**
     * Every path that gets past parsing answers callbackId exactly once: a failure for bad JSON,
     * an unknown view or a missing pusher, and success otherwise.
     */
    fun updateLivePusher(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateLivePusher params=${params} callbackId=$callbackId")

        val pusherParams = (try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            val result = apiFailString("updateLivePusher")
            pageCore.invokeCallbackHandler(callbackId, result)
            return
        })

        val view = (livePusherViews[pusherParams.nativeViewId]) ?: kotlin.run {
            val result = apiFailString("updateLivePusher")
            pageCore.invokeCallbackHandler(callbackId, result)
            return
        }
        val cameraPusher = LivePusherManager.getPusher(pusherParams.nativeViewId)
        if (cameraPusher != null) {

            val livePusherParams = gSon.fromJson(gSon.toJson(pusherParams.params), LivePusherParams::class.java)
            livePusherParams?.let { newParams ->
                //update basic parameters first
                val isSameLayer = view.getTag(R.id.fin_live_same_layer) as? Boolean ?: false
                // The layering recorded at creation replaces whatever the update request said, so
                // an update cannot switch a pusher between same-layer and separate rendering.
                pusherParams.isSameLayer = isSameLayer
                // 属性变化立刻作用到live-view上
                updatePusherVisibility(view, isSameLayer, newParams.hide)
            }

            // Runs even when the params converted to null, in which case the visibility step above
            // is skipped. The wrapper is then resized and moved only if the request carries a
            // style.
            cameraPusher.onUpdateLivePusher(context, livePusherParams, pusherParams, view)
            updatePusherLocation(pusherParams)
            val result = apiOkString("updateLivePusher")
            pageCore.invokeCallbackHandler(callbackId, result)
        } else {
            val result = apiFailString("updateLivePusher")
            pageCore.invokeCallbackHandler(callbackId, result)
        }
    }

    fun showLivePusher(params: String?, callbackId: String?) {
        FLog.d(TAG, "showLivePusher params=${params} callbackId=$callbackId")

        val pusherParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            val result = apiFailString("showLivePusher")
            pageCore.invokeCallbackHandler(callbackId, result)
            return
        }
        // One pusher per container: any existing entry, even one with the same nativeViewId, is
        // rejected here before addPusher is reached.
        if (livePusherViews.isNotEmpty()) {
            rejectDuplicatePusher(pusherParams, callbackId)
            FLog.d(TAG, "showLivePusher one more apiFailString")
        } else {
            addPusher(pusherParams) { isSuccess ->
                FLog.d(TAG, "onPusherViewComplete  isPusherViewComplete=$isSuccess")
                reportShowResult(pusherParams, callbackId, isSuccess)
            }
        }
    }

    /**
     * Reports the rejection twice: once as a live_pusher_error event with errno 1107001, and once
     * as the call's failure result. That result goes to the widget-ready callback for same-layer
     * pushers and to callbackId otherwise.
     */
    private fun rejectDuplicatePusher(pusherParams: ShowNativeViewParams, callbackId: String?) {
        val data = mutableMapOf<String, Any>()
        data["errMsg"] = "can insert only one pusher"
        data["errno"] = 1107001
        sendPusherEvent("live_pusher_error", pusherParams.nativeViewId, data)
        val result = JSONObject()
        result.put("errMsg", "showLivePusher:fail can insert only one pusher")
        result.put("errno", 1107001)

        if (pusherParams.isSameLayer) {
            pageCore.sendToPageJSBridge(
                EmbeddedManager.getWidgetReadyCallbackName(pusherParams.nativeViewId),
                result.toString()
            )
        } else {
            pageCore.invokeCallbackHandler(callbackId, result.toString())
        }
    }

    /**
     * Same routing as rejectDuplicatePusher: same-layer results go to the widget-ready callback
     * named from the nativeViewId, and all others go to callbackId, each with an ok or fail string
     * for showLivePusher.
     */
    private fun reportShowResult(
        params: ShowNativeViewParams,
        callbackId: String?,
        isSuccess: Boolean
    ) {
        FLog.d(TAG, "showLivePusher  isSuccess=$isSuccess isSameLayer=${params.isSameLayer}")
        if (params.isSameLayer) {
            if (isSuccess) {
                pageCore.sendToPageJSBridge(
                    EmbeddedManager.getWidgetReadyCallbackName(params.nativeViewId),
                    apiOkString("showLivePusher")
                )
            } else {
                pageCore.sendToPageJSBridge(
                    EmbeddedManager.getWidgetReadyCallbackName(params.nativeViewId),
                    apiFailString("showLivePusher")
                )
            }

        } else {
            if (isSuccess) {
                pageCore.invokeCallbackHandler(callbackId, apiOkString("showLivePusher"))
            } else {
                pageCore.invokeCallbackHandler(callbackId, apiFailString("showLivePusher"))
            }
        }
    }

    fun removeLivePusher(params: String?, callbackId: String?) {
        FLog.d(TAG, "removeLivePusher params=${params} callbackId=$callbackId")
        if (params != null) {
            // optString yields an empty string when the key is absent, which matches no entry and
            // so produces the fail result below.
            val nativeViewId = JSONObject(params).optString("nativeViewId")
            val view = livePusherViews[nativeViewId]
            if (view == null) {
                val result = apiFailString("removeLivePusher")
                pageCore.invokeCallbackHandler(callbackId, result)
                return
            }
            // The pusher is destroyed, its tagged wrapper is removed from this container, and only
            // then is the map entry dropped.
            LivePusherManager.destroyPusher(context, nativeViewId, view)
            this@LivePusherContainer.removeView(this@LivePusherContainer.findViewWithTag(nativeViewId))
            livePusherViews.remove(nativeViewId)
            val result = apiOkString("removeLivePusher")
            pageCore.invokeCallbackHandler(callbackId, result)
        } else {
            val result = apiFailString("removeLivePusher")
            pageCore.invokeCallbackHandler(callbackId, result)
        }
    }

    /**
     * Every pusher event travels under the single bridge name custom_event_onLivePusherTask; the
     * page tells events apart by the eventName and nativeViewId inside the serialized
     * NativeViewEvent.
     */
    fun sendPusherEvent(eventName: String, nativeViewId: String, data: Map<String, Any?>) {
        val event = NativeViewEvent(eventName, nativeViewId, data)
        val stringParams = gSon.toJson(event)
        pageCore.sendToPageJSBridge("custom_event_onLivePusherTask", stringParams)
    }


    /**
     * Each callback forwards to the page as a live_pusher_* event, except the permission-complete
     * state change, which is routed to finish instead.
     */
    private fun createPusherCallback(nativeViewId: String, finish: (data: Map<String, Any?>) -> Unit): ILivePusher.Callback {
        return object : ILivePusher.Callback {
            override fun onBgmStart() {
                sendPusherEvent("live_pusher_bgmstart", nativeViewId, emptyMap())
            }

            override fun onBgmComplete() {
                sendPusherEvent("live_pusher_bgmcomplete", nativeViewId, emptyMap())
            }

            override fun onBgmProgress(data: Map<String, Any?>) {
                sendPusherEvent("live_pusher_bgmprogress", nativeViewId, data)
            }

            override fun onStateChange(data: Map<String, Any?>) {
                // Matches only when the value is an Int equal to 1001, because Kotlin equality on
                // Any? does not treat a Long or Double 1001 as equal. Closing every PiP window
                // happens before the permission check, so it applies to both branches.
                if (data.containsKey("code") && data["code"] == 1001) {
                    PlayerWindowManager.closeAllPipMode(host)
                }
                if (data.containsKey("onPusherPermissionComplete")) {
                    FLog.d(TAG, "onPusherPermissionComplete")
                    finish.invoke(data)
                } else {
                    sendPusherEvent("live_pusher_statechange", nativeViewId, data)
                }
            }

            override fun onNetStatus(data: Map<String, Any?>) {
                sendPusherEvent("live_pusher_netstatus", nativeViewId, data)
            }

            override fun onError(data: Map<String, Any?>) {
                sendPusherEvent("live_pusher_error", nativeViewId, data)
            }

            override fun onAudioVolumeNotify(data: Map<String, Any?>) {
                sendPusherEvent("live_pusher_audiovolumenotify", nativeViewId, data)
            }
        }
    }

    /**
     * hide wins first, and a same-layer pusher is also made invisible. For example, hide=false
     * with isSameLayer=true gives INVISIBLE, while hide=null with isSameLayer=false gives VISIBLE.
     */
    private fun updatePusherVisibility(pusherView: View, isSameLayer: Boolean, hide: Boolean?) {
        FLog.d(TAG, "updateLivePusherView isSameLayer=$isSameLayer  hide=$hide")

        when {
            hide == true -> {
                pusherView.setVisibility(View.INVISIBLE)
            }
            isSameLayer -> {
                pusherView.setVisibility(View.INVISIBLE)
            }
            else -> {
                pusherView.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Does nothing without a style. It edits the tagged wrapper's existing layout params in place
     * and then requests layout, and the safe cast skips the edit if those params are not this
     * container's LayoutParams.
     */
    private fun updatePusherLocation(params: ShowNativeViewParams) {
        val style = params.style
        FLog.d(TAG, "updateLivePusherLocation style=$style")
        style?.let {
            this@LivePusherContainer.findViewWithTag<View>(params.nativeViewId)?.let { playerView ->
                (playerView.layoutParams as? LayoutParams)?.apply {
                    width = NumberUtils.toPixels(style.width, context)
                    height = NumberUtils.toPixels(style.height, context)
                    leftMargin = NumberUtils.toPixels(style.left, context)
                    topMargin = NumberUtils.toPixels(style.top, context)
                }
                playerView.requestLayout()
            }
        }
    }

    /**
     * A null pusher counts as not live, and only states 32 and 37 count as live.
     */
    private fun isLive(pusher: ILivePusher?): Boolean {
        return pusher?.state == 32
                || pusher?.state == 37
    }

    /**
     * If createSession returns null, no URL is resolved and no listener is registered. A URL match
     * with the previously open PiP session stops PiP without forcing it.
     */
    private fun attachPip(
        pusher: ILivePusher,
        pusherView: View?,
        urlEquals: Boolean
    ) {
        val pusherSession =
            LivePusherManager.createSession(
                this.host,
                pusher,
                pusherView,
                pageCore
            )
        pusherSession?.let { lpSession ->
            lpSession.resolveUrl()
            if (urlEquals) {
                lpSession.stopPipMode(lpSession, force = false)
            }
            setPictureInPLaunchListener(lpSession)
        }
    }

    private fun setPictureInPLaunchListener(
        pusherSession: LivePusherSession
    ) {
        pageCore.addListener(PipStateListener(pusherSession))
    }


    /**
     * Registered on the page core for each created session. When navigation ends, it force-stops
     * PiP if this session is still the active one. Navigating to another page enters PiP only in
     * push mode, and navigating back marks the session paused in pop mode, which later keeps
     * onDetachedFromWindow from closing its window.
     */
    class PipStateListener(private val livePusherSession: LivePusherSession) : NavigationListener {
        companion object {
            private const val TAG = "LivePusherContainer-PIP"
        }

        override fun onNavigationStart(from: String) {
            super.onNavigationStart(from)
        }

        override fun onNavigationEnd(from: String) {
            FLog.d(TAG, "onShow : $from")
            if (PlayerWindowManager.livePusherInPipMode == livePusherSession) {
                livePusherSession.stopPipMode(livePusherSession, force = true)
            }
        }

        override fun onNavigateTo() {
            super.onNavigateTo()
            FLog.d(TAG, "onPush")
            if (livePusherSession.getParams()?.isPushMode == true) {
                livePusherSession.enterPipMode(force = false)
            }
        }

        override fun onNavigateBack() {
            super.onNavigateBack()
            FLog.d(TAG, "onPop")
            if (livePusherSession.getParams()?.isPopMode == true) {
                livePusherSession.isPaused = true
            }
        }
    }

    /**
     * Adapts the map-based native view results to ICallback by wrapping each map in a JSONObject.
     */
    class LivePusherTaskCallback(
        private val callback: ICallback
    ) : INativeView.ICallback {
        override fun onSuccess(data: Map<String, Any>) {
            callback.onSuccess(JSONObject(data))
        }

        override fun onFail(data: Map<String, Any>) {
            callback.onFail(JSONObject(data))
        }
    }
}
