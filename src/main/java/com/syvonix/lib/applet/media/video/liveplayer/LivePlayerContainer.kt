/*
 * Hosts the native live-player views of one page inside a frame layout and links them to the
 * page's script bridge. Show, update and remove requests arrive as JSON strings with a callback
 * id. Each is parsed with gSon, applied to the player that LivePlayerManager holds for that id,
 * and answered through pageCore.invokeCallbackHandler, while invokeLivePlayerTask routes playback
 * commands to the player's event handler. Player callbacks go back to the page as events. Page and
 * activity pause and resume stop and restart players according to each player's flags, and each
 * player gets a session that enters and leaves picture-in-picture as the page navigates.
 */
package com.syvonix.lib.applet.media.video.liveplayer

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.pip.LivePlayerSession
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.isNotFalse
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt.getLifecycleRegistry
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.NavigationListener
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.widget.AppletFrameLayout
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class LivePlayerContainer(host: Host) : AppletFrameLayout(host.activity) {

    /**
     * Keyed by nativeViewId, holding the raw player view. Each player sits in this hierarchy: this
     * layout, then an item container tagged with the id and sized from the style, then a black
     * wrapper that holds the same-layer tag and the visibility, then the player view. Code that
     * needs the wrapper reaches it through the stored view's parent.
     */
    val livePlayerViews = mutableMapOf<String, View>()

    private val host = host

    /**
     * Set only by attachPageCore, which must run before any call that reaches pageCore, or the
     * lateinit access throws.
     */
    private lateinit var pageCore: PageCore

    val pageCoreId: Int
        get() = pageCore.pageCoreId

    /**
     * True between resume() and pause(). The activity observer only restarts players while this is
     * set, so an activity resume does not replay players on a page that navigation has paused.
     */
    private var resumed = false

    /**
     * Passed as the task data whenever this container itself stops or restarts a player, rather
     * than the page.
     */
    private val controlParams = mapOf("CONTROL_TYPE" to "byPageLifecycle")
    /**
     * Key of the per-player boolean that pause logic writes and resume logic reads to decide
     * whether to play again.
     */
    private val autoPlayKey = "autoPlayIfResume"

    /**
     * Activity pauses count as non-navigation pauses (navigate = false), so autoPauseIfOpenNative,
     * not autoPauseIfNavigate, governs them.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onPause() {
            super.onPause()
            notifyPagePause(false)
        }

        override fun onResume() {
            super.onResume()
            if (resumed) {
                notifyPageResume(false)
            }
        }
    }

    /**
     * Wraps the payload in a NativeViewEvent, serializes it with gSon and sends it to the page on
     * the single channel custom_event_onLivePlayerTask. The page tells players and event kinds
     * apart by the id and name inside.
     */
    fun sendLivePlayerEvent(
        eventName: String,
        nativeViewId: String,
        params: Map<String, Any?>
    ) {
        val event = NativeViewEvent(eventName, nativeViewId, params)
        pageCore.sendToPageJSBridge("custom_event_onLivePlayerTask", gSon.toJson(event))
    }

    /**
     * For every registered view, the player is told of the pause first. Then the flag matching the
     * pause kind is checked through isNotFalse: autoPauseIfNavigate when navigate is true,
     * autoPauseIfOpenNative otherwise. That check decides whether updateAutoplayState records and
     * stops playback. A fresh event handler is created for each player on each call.
     */
    private fun notifyPagePause(navigate: Boolean) {
        livePlayerViews.forEach { (viewId, view) ->
            val livePlayer = LivePlayerManager.getPlayer(viewId)
            val eventHandler = livePlayer?.onCreateEventHandler(context, viewId, view)
            val livePlayerParams = livePlayer?.livePlayerParams
            livePlayer?.onPagePause(navigate)
            if (navigate) {
                if (livePlayerParams?.autoPauseIfNavigate.isNotFalse()) {
                    updateAutoplayState(livePlayer, eventHandler)
                }
            } else {
                if (livePlayerParams?.autoPauseIfOpenNative.isNotFalse()) {
                    updateAutoplayState(livePlayer, eventHandler)
                }
            }
        }
    }

    // Remembers whether playback should restart on resume, and stops the player while the page is paused.
    private fun updateAutoplayState(livePlayer: ILivePlayer?, eventHandler: ILivePlayer.EventHandler?) {
        // && binds tighter than ||, so the key is true when the state is 22 or 27, or when
        // autoplay is on and the state is 24. For example, state 24 with autoplay false stores
        // false, and that player is not restarted on resume.
        if (isInactive(livePlayer) || livePlayer?.livePlayerParams?.autoplay == true && livePlayer?.state == 24) {
            livePlayer?.setBooleanValue(autoPlayKey, true)
        } else {
            livePlayer?.setBooleanValue(autoPlayKey, false)
        }
        // Only states 22 and 27 lead to a stop here. A player in state 24 keeps its key but is not
        // stopped by this method.
        if (isInactive(livePlayer)) {
            eventHandler?.liveplayerStop(controlParams, NoopNativeViewCallback())
        }
    }

    private fun isInactive(livePlayer: ILivePlayer?) =
        livePlayer != null && livePlayer.state == 22 || livePlayer != null && livePlayer.state == 27

    /**
     * Mirrors notifyPagePause. The player hears the resume, and play is sent only when the same
     * flag check passes and the stored autoPlayKey is true, so a player that was not recorded as
     * playing stays as it is.
     */
    private fun notifyPageResume(navigate: Boolean) {
        livePlayerViews.forEach { (viewId, view) ->
            val livePlayer = LivePlayerManager.getPlayer(viewId)
            val eventHandler = livePlayer?.onCreateEventHandler(context, viewId, view)
            val livePlayerParams = livePlayer?.livePlayerParams
            livePlayer?.onPageResume(navigate)
            if (navigate) {
                if (livePlayerParams?.autoPauseIfNavigate.isNotFalse() && livePlayer?.getBooleanValue(autoPlayKey) == true) {
                    eventHandler?.livePlayerPlay(controlParams, NoopNativeViewCallback())
                }
            } else {
                if (livePlayerParams?.autoPauseIfOpenNative.isNotFalse() && livePlayer?.getBooleanValue(autoPlayKey) == true) {
                    eventHandler?.livePlayerPlay(controlParams, NoopNativeViewCallback())
                }
            }
        }
    }

    /**
     * The nativeViewId must already be shown. An unparsable string, an unknown id or a missing
     * player all answer the callback with a failure and change nothing.
     */
    fun updateLivePlayer(str: String?, callbackId: String?) {
        FLog.d("LivePlayerContainer", "updateLivePlayer params=$str callbackId=$callbackId")
        var params: ShowNativeViewParams

        try {
            params = gSon.fromJson(str, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(
                callbackId,
                apiFailString("updateLivePlayer")
            )
            return
        }

        val view = livePlayerViews[params.nativeViewId]
        if (view == null) {
            pageCore.invokeCallbackHandler(
                callbackId,
                apiFailString("updateLivePlayer")
            )
            return
        }
        val livePlayer = LivePlayerManager.getPlayer(params.nativeViewId)
        if (livePlayer != null) {
            // The untyped params map is serialized and read back to turn it into a typed
            // LivePlayerParams.
            val livePlayerParams = gSon.fromJson(
                gSon.toJson(params.params),
                LivePlayerParams::class.java
            )

            livePlayerParams?.run {
                getParentView(view)?.run {
                    // The parent of the stored view is the black wrapper, whose same-layer tag was
                    // set in addLivePlayer. That value, or false when absent, is copied into
                    // params before the player update sees them.
                    var isSameLayer = getTag(R.id.fin_live_same_layer) as? Boolean
                    isSameLayer = isSameLayer ?: false
                    params.isSameLayer = isSameLayer
                    updateLivePlayerVisibility(this, isSameLayer, livePlayerParams.hide)
                }
            }

            livePlayer.onUpdateLivePlayer(context, livePlayerParams, params, view)

            // Runs after the player update and only moves and resizes the item container. A style
            // of null leaves the layout untouched.
            updateLivePlayerLocation(params)

            pageCore.invokeCallbackHandler(
                callbackId,
                apiOkString("updateLivePlayer")
            )

        } else {
            pageCore.invokeCallbackHandler(
                callbackId,
                apiFailString("updateLivePlayer")
            )
        }
    }

    /**
     * The observer is tied to window attachment, so activity pause and resume reach the players
     * only while this layout is on screen.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        getLifecycleRegistry(host.activity).addObserver(lifecycleObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Every player is destroyed and its session removed. The picture-in-picture window is
        // closed only when this session owns it and was not marked paused by pause(). The map is
        // then cleared, so a later show for the same id builds a new player.
        livePlayerViews.forEach { (viewId, liveplayerView) ->
            LivePlayerManager.destroyPlayer(context, viewId, liveplayerView)
            LivePlayerManager.removeSession(viewId)?.run {
                if (!isPaused && PlayerWindowManager.livePlayerInPipMode == this) {
                    closePipMode()
                }
            }
        }
        livePlayerViews.clear()
        getLifecycleRegistry(host.activity).removeObserver(lifecycleObserver)
    }

    /**
     * Sets the flag before notifying, so later activity resumes are passed on as well.
     */
    fun resume() {
        this.resumed = true
        notifyPageResume(true)
    }

    private fun getParentView(view: View): View? = view.parent as? View

    /**
     * A repeated show for an id that is already present answers success without creating a second
     * player, because addLivePlayer returns early.
     */
    fun showLivePlayer(str: String?, callbackId: String?) {
        FLog.d("LivePlayerContainer", "showLivePlayer params=$str callbackId=$callbackId")
        val params: ShowNativeViewParams

        try {
            params = gSon.fromJson(str, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(
                callbackId,
                apiFailString("showLivePlayer")
            )
            return
        }

        addLivePlayer(params) {
            if (it) {
                pageCore.invokeCallbackHandler(
                    callbackId,
                    apiOkString("showLivePlayer")
                )
            } else {
                pageCore.invokeCallbackHandler(
                    callbackId,
                    apiFailString("showLivePlayer")
                )
            }
        }

    }

    /**
     * Registers one navigation listener per session on the page. Navigating back enters pop-style
     * picture-in-picture when isPopMode is true. Navigating forward enters picture-in-picture when
     * isPushMode is true. The end of navigation stops picture-in-picture only if this session is
     * the one currently shown in it.
     */
    private fun setPictureInPLaunchListener(livePlayerSession: LivePlayerSession) {
        pageCore.addListener(object : NavigationListener {
            override fun onNavigateBack() {
                super.onNavigateBack()
                FLog.d("LivePlayerContainer-PIP", "onPop")
                val livePlayerParams = livePlayerSession.getParams()
                if (livePlayerParams?.isPopMode == true) {
                    livePlayerSession.enterPopPipMode()
                }
            }

            override fun onNavigationEnd(reason: String) {
                FLog.d("LivePlayerContainer-PIP", "onShow : $reason")
                if (PlayerWindowManager.livePlayerInPipMode == livePlayerSession) {
                    livePlayerSession.stopPipMode()
                }
            }

            override fun onNavigateTo() {
                super.onNavigateTo()
                FLog.d("LivePlayerContainer-PIP", "onPush")
                val livePlayerParams = livePlayerSession.getParams()
                if (livePlayerParams?.isPushMode == true) {
                    livePlayerSession.enterPipMode(false)
                }
            }
        })
    }

    /**
     * Only pageCore is kept. appConfig is not stored.
     */
    fun attachPageCore(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    /**
     * Before the pause is passed on, each session records whether its player is in state 27. The
     * close logic in onDetachedFromWindow and removeLivePlayer reads that mark, and so does the
     * same-URL check in setupPlayerWindow. The mark is only taken when the page was resumed, so a
     * second pause keeps the first values.
     */
    fun pause() {
        if (resumed) {
            livePlayerViews.forEach { (viewId, _) ->
                val livePlayerSession = LivePlayerManager.getSession(viewId)
                val livePlayer = livePlayerSession?.player
                livePlayerSession?.isPaused = livePlayer?.state == 27
            }
        }
        this.resumed = false
        notifyPagePause(true)
    }

    @Throws(JSONException::class)
    fun removeLivePlayer(str: String?, callbackId: String?) {
        FLog.d("LivePlayerContainer", "removeLivePlayer params=$str callbackId=$callbackId")
        if (str == null) {
            pageCore.invokeCallbackHandler(
                callbackId,
                apiFailString("removeLivePlayer")
            )
            return
        }
        val params = str.run {
            val json = JSONObject(this)
            json.optString("nativeViewId")
        }

        val view = livePlayerViews[params]
        if (view == null) {
            pageCore.invokeCallbackHandler(
                callbackId,
                apiFailString("removeLivePlayer")
            )
            return
        }

        // The player is destroyed and its session removed first (its picture-in-picture window
        // closed as on detach). Then its item container is removed by tag, and finally the map
        // entry is dropped.
        LivePlayerManager.destroyPlayer(context, params, view)
        LivePlayerManager.removeSession(params)?.run {
            if (!isPaused && PlayerWindowManager.livePlayerInPipMode == this) {
                closePipMode()
            }
        }
        // Removes the item container, which is found by the id tag, from this layout. That also
        // removes the wrapper and the player view.
        removeView(
            findViewWithTag<View>(params)
        )
        livePlayerViews.remove(params)
        pageCore.invokeCallbackHandler(
            callbackId,
            apiOkString("removeLivePlayer")
        )
    }


    /**
     * Unlike the other entry points, the result goes to an ICallback. Success and failure maps
     * from the event handler are converted to JSONObject.
     */
    fun invokeLivePlayerTask(str: String, callback: ICallback) {
        FLog.d("LivePlayerContainer", "invokeLivePlayerTask $str")
        val invokeNativeViewTaskParams: InvokeNativeViewTaskParams
        try {
            invokeNativeViewTaskParams = gSon.fromJson(
                str,
                InvokeNativeViewTaskParams::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
            return
        }
        val livePlayer = LivePlayerManager.getPlayer(invokeNativeViewTaskParams.nativeViewId)
        if (livePlayer != null) {
            val view = livePlayerViews[invokeNativeViewTaskParams.nativeViewId]
            if (view != null) {
                val eventHandler = livePlayer.onCreateEventHandler(
                    context,
                    invokeNativeViewTaskParams.nativeViewId,
                    view
                )
                // If the player creates no event handler, the call returns early through the Elvis
                // operator and reports a failure.
                dispatchNativeViewTask(eventHandler ?: return callback.onFail(), invokeNativeViewTaskParams,
                    object : INativeView.ICallback {
                        override fun onSuccess(params: Map<String, Any>) {
                            callback.onSuccess(JSONObject(params))
                        }

                        override fun onFail(params: Map<String, Any>) {
                            callback.onFail(JSONObject(params))
                        }
                    })
                return
            }
        }
        // No player or view of this id: the call fails.
        callback.onFail()

    }

    private fun dispatchNativeViewTask(
        eventHandler: ILivePlayer.EventHandler,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        callback: INativeView.ICallback
    ) {
        // Names must match exactly, including the mixed liveplayer and livePlayer spellings. Each
        // known name forwards the page's data and the callback to the handler method of the same
        // name.
        when (invokeNativeViewTaskParams.eventName) {

            "liveplayerPause" -> {
                eventHandler.liveplayerPause(invokeNativeViewTaskParams.data, callback)
            }
            "liveplayerRequestFullScreen" -> {
                eventHandler.liveplayerRequestFullScreen(invokeNativeViewTaskParams.data, callback)
            }
            "liveplayerSnapshot" -> {
                eventHandler.liveplayerSnapshot(invokeNativeViewTaskParams.data, callback)
            }
            "liveplayerStop" -> {
                eventHandler.liveplayerStop(invokeNativeViewTaskParams.data, callback)
            }
            "livePlayerMute" -> {
                eventHandler.livePlayerMute(invokeNativeViewTaskParams.data, callback)
            }
            "livePlayerExitFullScreen" -> {
                eventHandler.livePlayerExitFullScreen(invokeNativeViewTaskParams.data, callback)
            }
            "livePlayerExitPictureInPicture" -> {
                eventHandler.livePlayerExitPictureInPicture(invokeNativeViewTaskParams.data, callback)
            }
            "livePlayerPlay" -> {
                eventHandler.livePlayerPlay(invokeNativeViewTaskParams.data, callback)
            }
            "liveplayerResume" -> {
                eventHandler.liveplayerResume(invokeNativeViewTaskParams.data, callback)
            }
            else -> {}
        }
    }

    /**
     * A player is created for the id, the params are converted as in updateLivePlayer, and the
     * view is built and nested in the wrapper and item container. It is registered in the map,
     * success is reported, and then its session is set up. If LivePlayerManager creates no player,
     * failure is reported and nothing is added.
     */
    private fun addLivePlayer(params: ShowNativeViewParams, function: (Boolean) -> Unit) {
        if (livePlayerViews.containsKey(params.nativeViewId)) {
            function(true)
            return
        }

        if (context == null) {
            return
        }
        val livePlayer = LivePlayerManager.createPlayer(pageCore.host, params.nativeViewId)
        if (livePlayer != null) {
            val livePlayerParams = gSon.fromJson(
                gSon.toJson(params.params),
                LivePlayerParams::class.java
            )

            val playView = livePlayer.onCreateLivePlayer(
                context,
                livePlayerParams,
                params, createPlayerCallback(params.nativeViewId)
            )
            FLog.d("LivePlayerContainer", "addLivePlayer style=${params.style}")
            val layoutParams =
                FrameLayout.LayoutParams(
                    NumberUtils.toPixels(params.style?.width, context),
                    NumberUtils.toPixels(params.style?.height, context)
                )

            // Style width, height, left and top all go through NumberUtils.toPixels. The same
            // conversion is used again in updateLivePlayerLocation.
            layoutParams.leftMargin = NumberUtils.toPixels(params.style?.left, context)

            layoutParams.topMargin = NumberUtils.toPixels(params.style?.top, context)

            val playContainer = wrapWithBackground(playView)
            playContainer.setTag(R.id.fin_live_same_layer, params.isSameLayer)

            updateLivePlayerVisibility(playContainer, params.isSameLayer, livePlayerParams?.hide)

            val itemContainer = FrameLayout(context)
            itemContainer.tag = params.nativeViewId
            val containerLayoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            itemContainer.addView(playContainer, containerLayoutParams)

            addView(itemContainer, layoutParams)

            // The raw player view is stored, not the wrapper. This is why later lookups reach the
            // wrapper through getParentView.
            livePlayerViews[params.nativeViewId] = playView

            function(true)

            setupPlayerWindow(livePlayer, playView)
        } else {
            function(false)
        }
    }

    /**
     * resolveUrl runs before getUrl is read. If a session already in picture-in-picture is marked
     * paused and plays the same non-empty URL, stopPipMode is called with the new session. The
     * navigation listener is attached in every case where a session is created.
     */
    private fun setupPlayerWindow(livePlayer: ILivePlayer?, playView: View) {
        val session = LivePlayerManager.createSession(
            host, livePlayer, playView, pageCore
        )
        session?.run {
            resolveUrl()
            if (getUrl().isNotEmpty()) {
                if (PlayerWindowManager.livePlayerInPipMode?.isPaused == true &&
                    PlayerWindowManager.livePlayerInPipMode?.getUrl() == getUrl()
                ) {
                    stopPipMode(session)
                }
            }

            setPictureInPLaunchListener(this)
        }
    }

    /**
     * Finds the item container by its id tag and rewrites its FrameLayout margins and size from
     * the style. requestLayout then applies the new values.
     */
    private fun updateLivePlayerLocation(params: ShowNativeViewParams) {
        FLog.d("LivePlayerContainer", "updateLivePlayerLocation style=${params.style}")
        params.style?.run style@{
            val nativeView = findViewWithTag<View>(params.nativeViewId)
            val layoutParams = nativeView?.layoutParams as? FrameLayout.LayoutParams
            layoutParams?.run {
                width = NumberUtils.toPixels(this@style.width, context)
                height = NumberUtils.toPixels(this@style.height, context)
                leftMargin = NumberUtils.toPixels(left, context)
                topMargin = NumberUtils.toPixels(top, context)
            }
            nativeView?.requestLayout()
        }

    }

    private fun updateLivePlayerVisibility(
        playContainer: View,
        sameLayer: Boolean,
        hide: Boolean?
    ) {
        FLog.d(
            "LivePlayerContainer",
            "updateLivePlayerView isSameLayer=$sameLayer  hide=$hide"
        )

        // Order matters: hide wins, then same-layer. For example, hide = false with sameLayer =
        // true gives INVISIBLE, and only hide false or null together with sameLayer false gives
        // VISIBLE.
        when {
            hide == true -> {
                playContainer.visibility = View.INVISIBLE
            }
            sameLayer -> {
                playContainer.visibility = View.INVISIBLE
            }
            else -> {
                playContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The player fills a black FrameLayout and is centered in it. This wrapper is the view whose
     * visibility and same-layer tag the other methods manage.
     */
    private fun wrapWithBackground(view: View): FrameLayout {
        val playContainer = FrameLayout(context)
        playContainer.setBackgroundColor(Color.BLACK)

        val playLayoutParams =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        playLayoutParams.gravity = Gravity.CENTER
        playContainer.addView(
            view,
            playLayoutParams
        )
        return playContainer
    }

    /**
     * Each callback forwards its map to the page under its own event name with the captured
     * nativeViewId. A state change whose code equals the Int 2001 first closes every
     * picture-in-picture window of the host. Entering and leaving picture-in-picture send nothing.
     */
    private fun createPlayerCallback(nativeViewId: String): ILivePlayer.Callback =
        object : ILivePlayer.Callback {
            override fun onStateChange(params: Map<String, Any?>) {
                if (params.containsKey("code") && params["code"] == 2001) {
                    PlayerWindowManager.closeAllPipMode(host)
                }
                sendLivePlayerEvent("live_player_statechange", nativeViewId, params)
            }

            override fun onFullScreenChange(params: Map<String, Any?>) {
                sendLivePlayerEvent("live_player_fullscreenchange", nativeViewId, params)
            }

            override fun onNetStatus(params: Map<String, Any?>) {
                sendLivePlayerEvent("live_player_netstatus", nativeViewId, params)
            }

            override fun onAudioVolumeNotify(params: Map<String, Any?>) {
                sendLivePlayerEvent("live_player_audiovolumenotify", nativeViewId, params)
            }

            override fun onObjectFit(params: Map<String, Any?>) {
                sendLivePlayerEvent("live_player_objectfit", nativeViewId, params)
            }

            override fun onEnterPictureInPicture() {}

            override fun onLeavePictureInPicture() {}

        }

    companion object

}
