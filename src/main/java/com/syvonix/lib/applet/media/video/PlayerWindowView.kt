package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.pip.LivePlayerSession
import com.syvonix.lib.applet.media.video.pip.LivePusherSession
import com.syvonix.lib.applet.media.video.pip.PipLivePlayerView
import com.syvonix.lib.applet.media.video.pip.PipLivePusherView
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext

/**
 * The video player's window over the page (view id fin_applet_player_window, which
 * PlayerWindowManager adds under the activity's content): the full-screen player, the floating
 * (picture-in-picture) video and live views, and the cover container that keeps the page's cover
 * views over a full-screen video.
 */
open class PlayerWindowView(context: Context) : FrameLayout(context) {

    private val coverContainer = FrameLayout(context)

    private val fullscreenPlayer = VideoContainer(context).apply {
        tag = "FullscreenPlayer"
        visibility = View.GONE
    }

    private val floatingPlayer = object : VideoContainer(context) {
        override fun isFloating() = true
    }.apply { visibility = View.GONE }

    private var livePlayerWindow: PipLivePlayerView? = null
    private var livePusherWindow: PipLivePusherView? = null

    /** Whether a video fills the window (set by the player when it goes full screen or back). */
    var fullScreen: Boolean = false

    init {
        addView(fullscreenPlayer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(coverContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(floatingPlayer, LayoutParams(0, 0))
    }

    fun isFullScreen(): Boolean = fullScreen

    fun getCoverContainer(): FrameLayout = coverContainer

    /** The full-screen player, shown: a video attached to it fills the window. */
    fun fullscreenContainer(): VideoContainer {
        fullScreen = true
        fullscreenPlayer.visibility = View.VISIBLE
        return fullscreenPlayer
    }

    /** The container of the video that is full screen. */
    fun currentContainer(): VideoContainer = fullscreenPlayer

    /** A player left one of the window's containers: that container goes. */
    internal fun onPlayerDetached(container: VideoContainer) {
        container.visibility = View.GONE
        if (container === fullscreenPlayer) {
            fullScreen = false
        }
    }

    fun showVideo(player: PlayerContext, rect: Rect) {
        place(floatingPlayer, rect)
        player.attachPlayerView(floatingPlayer)
        floatingPlayer.visibility = View.VISIBLE
    }

    fun isVideoShown(): Boolean = floatingPlayer.visibility == View.VISIBLE

    fun hideVideo() {
        floatingPlayer.visibility = View.GONE
    }

    /** The floating video is closed: its player pauses. */
    fun closeVideo() {
        floatingPlayer.getControls().player?.pausePlayback()
        hideVideo()
    }

    /** The floating live player: a copy of the session's player, made on its first show. */
    fun showLivePlayer(session: LivePlayerSession, rect: Rect) {
        val pip = livePlayerWindow ?: PipLivePlayerView(session.host).also { pip ->
            livePlayerWindow = pip
            addView(pip, LayoutParams(0, 0))
            pip.setOnInternalClose { pip.visibility = View.GONE }
        }
        pip.attachLivePlayer(session)
        place(pip, rect)
        pip.visibility = View.VISIBLE
    }

    fun isLivePlayerShown(): Boolean = livePlayerWindow?.visibility == View.VISIBLE

    fun hideLivePlayer() {
        livePlayerWindow?.run { detachLivePlayer(); visibility = View.GONE }
    }

    fun closeLivePlayer() = hideLivePlayer()

    fun showLivePusher(session: LivePusherSession, rect: Rect) {
        val pip = livePusherWindow ?: PipLivePusherView(session.host).also { pip ->
            livePusherWindow = pip
            addView(pip, LayoutParams(0, 0))
            pip.setOnInternalClose { pip.visibility = View.GONE }
        }
        pip.attachLivePusher(session)
        place(pip, rect)
        pip.visibility = View.VISIBLE
    }

    fun isLivePusherShown(): Boolean = livePusherWindow?.visibility == View.VISIBLE

    fun hideLivePusher() {
        livePusherWindow?.run { detachLivePusher(); visibility = View.GONE }
    }

    fun closeLivePusher() = hideLivePusher()

    /** After a rotation the floating windows are kept inside the window. */
    fun onScreenChanged() {
        for (view in listOfNotNull<View>(floatingPlayer, livePlayerWindow, livePusherWindow)) {
            val params = view.layoutParams as LayoutParams
            params.leftMargin = params.leftMargin.coerceIn(0, maxOf(0, width - params.width))
            params.topMargin = params.topMargin.coerceIn(0, maxOf(0, height - params.height))
            view.layoutParams = params
        }
    }

    private fun place(view: View, rect: Rect) {
        val params = view.layoutParams as LayoutParams
        params.width = rect.width()
        params.height = rect.height()
        params.leftMargin = rect.left
        params.topMargin = rect.top
        view.layoutParams = params
    }
}
