/*
 * Shows a second, picture-in-picture instance of a live player that mirrors an existing
 * LivePlayerSession. attachLivePlayer copies the source player's parameters, builds a new player
 * with pipMode set, wraps it in its own session and registers a lifecycle observer on the host
 * activity. detachLivePlayer reverses those steps. Tapping the window navigates back to the page
 * that owns the source player. closePip tears down the copy, runs the close callback and clears
 * the picture-in-picture player held by PlayerWindowManager.
 */
package com.syvonix.lib.applet.media.video.pip

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt.getLifecycleRegistry
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.BaseLiveView
import com.syvonix.lib.applet.media.video.liveplayer.LivePlayerManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageStack

/**
 * Picture-in-picture window that shows a copy of a live player.
 */
@SuppressLint("ViewConstructor")
internal class PipLivePlayerView(
    private val host: Host
) : BaseLiveView(host) {

    /**
     * Source session passed to attachLivePlayer; detachLivePlayer never clears it, so clicks and
     * closePip can still reach its host, service and native view id afterwards.
     */
    private var playerContext: LivePlayerSession? = null
    /**
     * Session wrapping the copy built here; it is null before attach and after detach, and then
     * both lifecycle callbacks do nothing.
     */
    private var pipLivePlayerContext: LivePlayerSession? = null
    private var internalCloseCallback: (() -> Unit)? = null

    private val pipLivePlayerContainer by lazy { findViewById<FrameLayout>(R.id.pip_live_player_container) }
    private val closeBtn by lazy { findViewById<ImageView>(R.id.pip_live_player_close_btn) }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_layout_pip_live_player, this, true)
        id = R.id.fin_applet_pip_live_player

        setBackgroundColor(Color.BLACK)

        setOnClickListener {
            // Clicks are ignored until attachLivePlayer has stored a source session.
            if (playerContext == null) return@setOnClickListener

            // Navigate back until the page that owns the live player is on top
            val pageContainer = playerContext!!.host.getPageContainer() as? PageStack
            // The owning page is looked up by the source service's view id, with -1 passed when
            // the service is absent; the page is also null when the container is not a PageStack.
            var pageView = pageContainer?.getPageViewById(playerContext!!.service?.getViewId() ?: -1)
            // pageView is never reassigned, so each pass dispatches one navigateBack until that
            // page becomes the current one.
            while (pageView != null && pageContainer!!.getCurrentPageView() != pageView) {
                pageContainer.dispatchEvent("navigateBack", "{}", false, Host.RouteLogCallback("navigateBack"))
            }
        }

        closeBtn.setOnClickListener {
            closePip()
        }
    }

    private val lifecycleObserver = object : LifecycleObserverAdapter() {

        // Host pause stops the picture-in-picture copy; resume plays the copy that the pause
        // stopped again (forced, whatever its autoplay) and keeps it in picture-in-picture mode.
        override fun onPause() {
            super.onPause()
            pipLivePlayerContext?.stop()
            pipLivePlayerContext?.isPaused = true
        }

        override fun onResume() {
            super.onResume()
            pipLivePlayerContext?.isPipEnabled = true
            if (pipLivePlayerContext?.isPaused == true) {
                pipLivePlayerContext?.isPaused = false
                pipLivePlayerContext?.play(true)
            }
        }
    }

    fun attachLivePlayer(playerContext: LivePlayerSession) {
        this.playerContext = playerContext
        // Returns early when the source has no player or no new player can be instantiated;
        // playerContext is already stored by then.
        val context = playerContext.player ?: return
        val videoPlayer = LivePlayerManager.instantiatePlayer(host) ?: return

        // The Gson round trip produces separate parameter objects, so setting pipMode below leaves
        // the source player's parameters untouched.
        val livePlayerParams = gSon.fromJson(
            gSon.toJson(context.livePlayerParams),
            LivePlayerParams::class.java
        )
        val showNativeViewParams = gSon.fromJson(
            gSon.toJson(context.showNativeViewParams),
            ShowNativeViewParams::class.java
        )
        showNativeViewParams.pipMode = true

        val view: View? = videoPlayer.onCreateLivePlayer(
            getContext(),
            livePlayerParams,
            showNativeViewParams,
            NoopLivePlayerCallback()
        )
        // Layout params that fill the container and center the rendered view.
        val videoRenderViewId = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).run {
            gravity = Gravity.CENTER
            this
        }

        // The copy's session reuses the source session's service.
        pipLivePlayerContext = LivePlayerSession(host, videoPlayer, view, playerContext.service)
        pipLivePlayerContainer.addView(view, videoRenderViewId)

        pipLivePlayerContext?.isPipEnabled = true

        // The observer is registered only after a copy exists, so pause and resume act on that
        // copy.
        getLifecycleRegistry(host.activity).addObserver(lifecycleObserver)
    }


    /**
     * Stops the copy and removes its view, but leaves playerContext set; closePip calls this first
     * and then still reads playerContext.
     */
    fun detachLivePlayer() {
        pipLivePlayerContext?.stop()
        pipLivePlayerContainer.removeAllViews()
        getLifecycleRegistry(host.activity).removeObserver(lifecycleObserver)
        pipLivePlayerContext = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Also unregisters the observer when the view leaves the window, even if detachLivePlayer
        // was never called.
        getLifecycleRegistry(host.activity).removeObserver(lifecycleObserver)
    }

    fun setOnInternalClose(callback: () -> Unit) {
        this.internalCloseCallback = callback
    }

    fun closePip() {
        // Does nothing before any attach.
        if (playerContext == null) return
        // The order is: stop the copy, run the owner's callback, tell PlayerWindowManager that the
        // source's native view left picture-in-picture, then clear its global player reference.
        detachLivePlayer()
        internalCloseCallback?.invoke()
        PlayerWindowManager.liveComponentNotifyEnterOrLeave(
            playerContext!!.host,
            playerContext!!.getNativeViewId(),
            false
        )
        PlayerWindowManager.livePlayerInPipMode = null
    }

}
