/*
 * Shows a second, picture-in-picture instance of a live pusher that mirrors an existing
 * LivePusherSession. It follows the same steps as the player window. attachLivePusher copies the
 * source pusher's parameters through Gson, builds a new pusher with pipMode set, wraps it in a
 * session and observes the host activity's lifecycle. Tapping the window navigates back to the
 * page that owns the source pusher. closePip detaches the copy, runs the close callback, reports
 * the leave to PlayerWindowManager and clears its global pusher reference.
 */
package com.syvonix.lib.applet.media.video.pip

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.lifecycle.LifecycleExtKt.getLifecycleRegistry
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.BaseLiveView
import com.syvonix.lib.applet.media.video.liveplayer.LivePusherManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageStack

/**
 * Picture-in-picture window that shows a copy of a live pusher.
 */
@SuppressLint("ViewConstructor")
internal class PipLivePusherView(
    private val host: Host
) : BaseLiveView(host) {

    /**
     * Source session from attachLivePusher; detachLivePusher does not clear it, and closePip reads
     * it after detaching.
     */
    private var pusherContext: LivePusherSession? = null
    /**
     * Session of the copy; unlike the player window this field is public, and it is null outside
     * an attach–detach span.
     */
    var pipLivePusherContext: LivePusherSession? = null
    private var internalCloseCallback: (() -> Unit)? = null

    private val pipLivePusherContainer by lazy { findViewById<FrameLayout>(R.id.pip_live_pusher_container) }
    private val closeBtn by lazy { findViewById<ImageView>(R.id.pip_live_pusher_close_btn) }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.fin_applet_layout_pip_live_pusher, this, true)
        id = R.id.fin_applet_pip_live_pusher

        setBackgroundColor(Color.BLACK)

        setOnClickListener {
            // Clicks do nothing until a source session has been stored.
            if (pusherContext == null) return@setOnClickListener

            // Navigate back until the page that owns the live pusher is on top
            val pageContainer = pusherContext!!.host.getPageContainer() as? PageStack
            // Looks up the owning page by the source service's view id, passing -1 when no service
            // exists.
            var pageView = pageContainer?.getPageViewById(pusherContext!!.service?.getViewId() ?: -1)
            // The loop condition never changes pageView, so navigateBack is dispatched repeatedly
            // until the owning page is current.
            while (pageView != null && pageContainer!!.getCurrentPageView() != pageView) {
                pageContainer.dispatchEvent("navigateBack", "{}", false, Host.RouteLogCallback("navigateBack"))
            }
        }

        closeBtn.setOnClickListener {
            closePip()
        }
    }

    private val lifecycleObserver = object : LifecycleObserverAdapter() {

        // Host pause stops the copy; resume starts the copy that the pause stopped again (forced,
        // as the pause stopped it whatever its autopush) and keeps it in picture-in-picture mode.
        override fun onPause() {
            super.onPause()
            pipLivePusherContext?.stop()
            pipLivePusherContext?.isPaused = true
        }

        override fun onResume() {
            super.onResume()
            pipLivePusherContext?.isPipEnabled = true
            if (pipLivePusherContext?.isPaused == true) {
                pipLivePusherContext?.isPaused = false
                pipLivePusherContext?.start(true)
            }
        }
    }

    fun attachLivePusher(pusherContext: LivePusherSession) {
        this.pusherContext = pusherContext
        // Stops early when the source has no pusher or no pusher can be instantiated;
        // pusherContext stays set either way.
        val context = pusherContext.pusher ?: return
        val videoPusher = LivePusherManager.instantiatePusher(host) ?: return

        // Serializing and parsing again gives independent parameter objects, so the pipMode change
        // below does not reach the source pusher.
        val livePusherParams = gSon.fromJson(
            gSon.toJson(context.livePusherParams),
            LivePusherParams::class.java
        )
        val showNativeViewParams = gSon.fromJson(
            gSon.toJson(context.showNativeViewParams),
            ShowNativeViewParams::class.java
        )
        showNativeViewParams.pipMode = true

        // The copy is created with its own callback object rather than the source's.
        val view: View? = videoPusher.onCreateLivePusher(
            getContext(),
            livePusherParams,
            showNativeViewParams,
            NoopLivePusherCallback()
        )

        pipLivePusherContext = LivePusherSession(
            host,
            videoPusher,
            view,
            pusherContext.service
        )
        // Added without explicit layout params, so the container applies its defaults or the
        // view's own params.
        pipLivePusherContainer.addView(view)

        pipLivePusherContext?.isPipEnabled = true

        // Pause and resume from the host activity reach the copy only from this point on.
        getLifecycleRegistry(host.activity).addObserver(lifecycleObserver)
    }


    /**
     * Stops and removes the copy and unregisters the observer, while keeping pusherContext for
     * closePip.
     */
    fun detachLivePusher() {
        pipLivePusherContext?.stop()
        pipLivePusherContainer.removeAllViews()
        getLifecycleRegistry(host.activity).removeObserver(lifecycleObserver)
        pipLivePusherContext = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Ensures the observer is dropped when the view leaves the window, even without a detach.
        getLifecycleRegistry(host.activity).removeObserver(lifecycleObserver)
    }

    fun setOnInternalClose(callback: () -> Unit) {
        this.internalCloseCallback = callback
    }

    fun closePip() {
        // No effect before any attach.
        if (pusherContext == null) return
        // The copy is detached before the callback runs; PlayerWindowManager is then told, using
        // the source's native view id, that it left picture-in-picture, and its pusher reference
        // is cleared.
        detachLivePusher()
        internalCloseCallback?.invoke()
        PlayerWindowManager.liveComponentNotifyEnterOrLeave(
            pusherContext!!.host,
            pusherContext!!.getNativeViewId(),
            false
        )
        PlayerWindowManager.livePusherInPipMode = null
    }

}
