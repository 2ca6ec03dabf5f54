/*
 * Wraps one live player and its native view for a page. It drives play and stop through an event
 * handler requested from the player on each call. Picture-in-picture start, stop, close and state
 * queries are handed to PlayerWindowManager for this host. The url is a hash of page path plus
 * stream source, computed once by resolveUrl and then cached. enterPipMode acts only when
 * isPipEnabled is set.
 */
package com.syvonix.lib.applet.media.video.pip

import android.view.View

import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.liveplayer.NoopNativeViewCallback
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.HashUtils

class LivePlayerSession(
    val host: Host,
    val player: ILivePlayer?,
    val view: View?,
    val service: PageCore?
) {
    var isPipEnabled = false

    var isPaused = false

    private var url = ""

    fun getUrl() = url

    fun getNativeViewId(): String? = player?.showNativeViewParams?.nativeViewId

    /**
     * Needs both a view and a player, otherwise returns null. No handler is cached.
     */
    private fun createEventHandler(): ILivePlayer.EventHandler? {
        if (view != null && player != null) {
            return player.onCreateEventHandler(host.activity, player.showNativeViewParams.nativeViewId, view)
        }
        return null
    }

    fun resolveUrl() {
        // Once set, url never changes, even if the source changes later.
        if (url.isNotEmpty()) {
            return
        }
        val params = getParams()
        // A null service or null params is interpolated as the text "null", so a hash is still
        // produced.
        this.url = HashUtils.hash("${service?.path}${params?.src}")
    }

    fun getParams(): LivePlayerParams? {
        return player?.livePlayerParams
    }

    fun play(force: Boolean = false) {
        val handler = createEventHandler() ?: return
        val params = getParams()
        // Plays only when forced or when autoplay is off, with null counting as off. For example,
        // autoplay true and force false does nothing.
        if (params != null && (force || !(params.autoplay ?: false))) {
            handler.livePlayerPlay(emptyMap(), NoopNativeViewCallback())
        }
    }

    fun stop() {
        createEventHandler()?.liveplayerStop(emptyMap(), NoopNativeViewCallback())
    }

    /**
     * Does nothing unless isPipEnabled is set. Here force defaults to true, while in play it
     * defaults to false.
     */
    fun enterPipMode(force: Boolean = true) {
        if (isPipEnabled) {
            PlayerWindowManager.startLivePlayerPipMode(this, force)
        }
    }

    /** Its page is left by a route back: the player floats, marked paused so that the page's teardown keeps the window. */
    fun enterPopPipMode() {
        // Unlike enterPipMode, this ignores isPipEnabled and always forces.
        PlayerWindowManager.startLivePlayerPipMode(this, true)
    }

    fun stopPipMode(session: LivePlayerSession? = null) {
        PlayerWindowManager.stopLivePlayerPipMode(host, session)
    }

    fun closePipMode() {
        PlayerWindowManager.closeLivePlayerPipMode(host)
    }

    /**
     * Reads the window manager's state for this host, not a flag kept on this session.
     */
    fun isInPipMode(): Boolean {
        return PlayerWindowManager.isLivePlayerInPipMode(host)
    }
}
