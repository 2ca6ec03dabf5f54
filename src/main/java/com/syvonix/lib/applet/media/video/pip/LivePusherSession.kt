/*
 * Wraps one live pusher and its native view for a page. It starts and stops pushing through a
 * handler requested from the pusher on each call. Picture-in-picture control and state are handed
 * to PlayerWindowManager for this host. url is a hash of page path and push url built by buildUrl.
 * resolveUrl caches it once it is non-empty, and isPipEnabled gates enterPipMode.
 */
package com.syvonix.lib.applet.media.video.pip

import android.view.View

import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.liveplayer.NoopNativeViewCallback
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.HashUtils

class LivePusherSession(
    val host: Host,
    val pusher: ILivePusher?,
    val view: View?,
    val service: PageCore?
) {
    companion object {
        /**
         * Returns an empty string when the page path or the url is null or empty. Otherwise it
         * hashes the path followed by the url.
         */
        fun buildUrl(service: PageCore?, originUrl: String?): String {
            if (service?.path.isNullOrEmpty() || originUrl.isNullOrEmpty()) {
                return ""
            }
            // originUrl is already known to be non-empty here, so the empty fallback never
            // applies.
            val url = originUrl ?: ""
            return HashUtils.hash("${service?.path}$url")
        }
    }

    var isPipEnabled = false

    var isPaused = false

    private var url = ""

    fun getUrl() = url

    fun getNativeViewId(): String? = pusher?.showNativeViewParams?.nativeViewId

    private fun createEventHandler(): ILivePusher.EventHandler? {
        if (view != null && pusher != null) {
            return pusher.onCreateEventHandler(host.activity, pusher.showNativeViewParams.nativeViewId, view)
        }
        return null
    }

    fun resolveUrl() {
        // Only a non-empty url is kept, so the hash is computed at most once.
        if (url.isNotEmpty()) {
            return
        }
        val params = getParams()
        // If buildUrl gives an empty string, url stays empty and a later call tries again.
        url = buildUrl(service, params?.url)
    }

    fun getParams(): LivePusherParams? {
        return pusher?.livePusherParams
    }

    fun start(force: Boolean = false) {
        val handler = createEventHandler() ?: return
        val params = getParams()
        // Starts only when forced or when autopush is off, with null counting as off. For example,
        // autopush true and force false sends nothing.
        if (params != null && (force || !(params.autopush ?: false))) {
            handler.livePusherStart(emptyMap(), NoopNativeViewCallback())
        }
    }

    fun stop() {
        createEventHandler()?.livePusherStop(emptyMap(), NoopNativeViewCallback())
    }

    /**
     * Has no effect while isPipEnabled is false. force defaults to true.
     */
    fun enterPipMode(force: Boolean = true) {
        if (isPipEnabled) {
            PlayerWindowManager.startLivePusherPipMode(this, force)
        }
    }

    /**
     * Unlike the player session, the session and force must both be passed in, and both go
     * straight to the window manager.
     */
    fun stopPipMode(session: LivePusherSession, force: Boolean) {
        PlayerWindowManager.stopLivePusherPipMode(host, session, force)
    }

    fun closePipMode() {
        PlayerWindowManager.closeLivePusherPipMode(host)
    }

    fun isInPipMode(): Boolean {
        return PlayerWindowManager.isLivePusherInPipMode(host)
    }
}
