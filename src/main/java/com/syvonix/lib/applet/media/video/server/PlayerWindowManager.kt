/*
 * Coordinates fullscreen and floating picture-in-picture display for video players, live players
 * and live pushers inside a host activity. Every floating or fullscreen view is hosted by one
 * PlayerWindowView, which obtainPlayerWindow finds or adds under the activity's content frame.
 * Shared state is the three volatile PiP fields, the single pendingFullscreenInfo, the containers
 * registered per page core id, and the orientation saved before fullscreen. startFullscreenMode
 * records its info before the asynchronous player lookup. stopFullscreenMode later uses that info
 * to move the player back into the container registered for its page. Fullscreen listeners are
 * notified from a snapshot of the callback list.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.a.ScreenAdapterFactory
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.media.video.VideoContainer
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.VideoPlayers
import com.syvonix.lib.applet.media.video.pip.LivePlayerSession
import com.syvonix.lib.applet.media.video.pip.LivePusherSession
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext
import com.syvonix.lib.applet.modules.ext.getOffsetPoint
import com.syvonix.lib.applet.page.ApiInvokeCallback
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.util.LinkedList
import org.json.JSONObject

object PlayerWindowManager {

    private const val TAG = "PlayerWindowManager"

    @Volatile
    var livePlayerInPipMode: LivePlayerSession? = null

    @Volatile
    var livePusherInPipMode: LivePusherSession? = null

    @Volatile
    var videoPlayerInPipMode: PlayerContext? = null

    private var pendingFullscreenInfo: PendingFullscreenInfo? = null

    /**
     * Keyed by each container's page core id; registering another container with the same id
     * replaces the earlier one, and stopFullscreenMode reads it back to find where the player
     * returns.
     */
    private val vpcMap = SparseArray<VideoPlayerContainer>()

    /**
     * Orientation to restore on leaving fullscreen, captured only when a fullscreen session for a
     * different page or player starts.
     */
    private var notFullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    fun closeAllPipMode(host: Host) {
        closeVideoPipMode(host)
        closeLivePlayerPipMode(host)
        closeLivePusherPipMode(host)
    }

    fun closeLivePlayerPipMode(host: Host) {
        // The window's live player is closed only if a session was recorded, but the field is
        // cleared in every case.
        livePlayerInPipMode?.let {
            obtainPlayerWindow(host).closeLivePlayer()
        }
        livePlayerInPipMode = null
    }

    fun closeLivePusherPipMode(host: Host) {
        livePusherInPipMode?.let {
            obtainPlayerWindow(host).closeLivePusher()
        }
        livePusherInPipMode = null
    }

    fun closeVideoPipMode(host: Host) {
        videoPlayerInPipMode?.let {
            obtainPlayerWindow(host).closeVideo()
        }
        videoPlayerInPipMode = null
    }

    fun isInFullscreenMode(): Boolean {
        return pendingFullscreenInfo != null
    }

    fun isInFullscreenMode(pageId: Int, playerId: String): Boolean {
        // True only for the exact page and player that started the current fullscreen session.
        return isInFullscreenMode() && pendingFullscreenInfo?.pageId == pageId && pendingFullscreenInfo?.playerId == playerId
    }

    fun isInPipMode(host: Host): Boolean {
        // PiP status comes from the window view rather than the session fields, so this call may
        // add the window view as a side effect.
        return isVideoInPipMode(host) || isLivePlayerInPipMode(host) || isLivePusherInPipMode(host)
    }

    fun isLivePlayerInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).isLivePlayerShown()
    }

    fun isLivePusherInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).isLivePusherShown()
    }

    fun isVideoInPipMode(host: Host): Boolean {
        return obtainPlayerWindow(host).isVideoShown()
    }

    fun keepPipMode(tab: String) {
        // Only "switchTab" has an effect; any other value leaves every session untouched.
        when(tab) {
            "switchTab" -> {
                videoPlayerInPipMode?.apply {
                    setFullscreen(true)
                }
                videoPlayerInPipMode?.apply {
                    updateSourceKey()
                }
                livePlayerInPipMode?.apply {
                    isPaused = true
                }
                livePusherInPipMode?.apply {
                    isPaused = true
                }
            }
        }
    }

    fun liveComponentNotifyEnterOrLeave(host: Host, nativeViewId: String?, enter: Boolean) {
        val jsonObject = JSONObject()
        jsonObject.put("type", if (enter) "enter" else "leave")
        jsonObject.put("nativeViewId", nativeViewId)
        // Live players and pushers share one event name and are told apart by nativeViewId, unlike
        // videoNotifyEnterOrLeave, which puts the player tag in the event name.
        host.sendToServiceJSBridge("liveComponentPictureInPictureStatus", jsonObject.toString(), 0, null)
    }

    fun obtainPlayerWindow(host: Host): PlayerWindowView {
        val content = host.activity.findViewById<FrameLayout>(android.R.id.content)
        // The fixed view id is the lookup key, so repeated calls reuse a single window per content
        // frame.
        var playerWindow = content.findViewById<PlayerWindowView>(R.id.fin_applet_player_window)
        if (playerWindow != null) {
            return playerWindow
        }

        playerWindow = PlayerWindowView(host.activity).apply {
            id = R.id.fin_applet_player_window
        }
        // The window fills the content frame so it can place both fullscreen and floating views
        // anywhere on it.
        content.addView(playerWindow, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return playerWindow!!
    }

    fun pipViewScreenChange(host: Host) {
        // Only a video in PiP is told about screen changes; live sessions are not.
        videoPlayerInPipMode?.let {
            obtainPlayerWindow(host).onScreenChanged()
        }
    }

    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        // Registering the same callback twice is ignored, so it is notified once per change.
        if (fullscreenStateCallbacks.contains(callback)) return
        fullscreenStateCallbacks.add(callback)
    }

    fun registerVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.put(vpc.getPageCoreId(), vpc)
    }

    fun startFullscreenMode(
        host: Host,
        pageId: Int,
        playerId: String,
        rotate: Int = -1
    ) {
        val activity = host.activity.also {
            // Skipping this for a repeat call on the same player keeps the earlier, non-fullscreen
            // orientation instead of overwriting it with a landscape one.
            if (!isInFullscreenMode(pageId, playerId)) {
                notFullscreenOrientation = it.requestedOrientation
            }
        }
        val oldOrientation = activity.requestedOrientation
        val oldSystemUiVisibility = activity.window.decorView.systemUiVisibility
        // Display cutout mode exists only from API 28 (P); older devices record 0.
        val oldCutoutMode = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)activity.window.attributes.layoutInDisplayCutoutMode else 0
        val info = PendingFullscreenInfo(pageId, playerId, true, oldOrientation, oldSystemUiVisibility, oldCutoutMode)
        // Stored before the asynchronous lookup, so isInFullscreenMode already reports true while
        // the player context is still being obtained.
        pendingFullscreenInfo = info
        PlayerServiceManager.obtainPlayerContext(host.appId, pageId, playerId) {
            val window = obtainPlayerWindow(host)
            // rotate is given in degrees; -1 follows the video's own orientation
            activity.requestedOrientation = when (rotate) {
                // Any other value, such as 0 or 180, falls through to portrait.
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                -1 -> VideoPlayers.orientationOf(it)
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            window.fullscreenContainer().let { vpc ->
                val isSameLayer = it.getPlayerView()?.isSameLayer() ?: false
                // The container's same-layer setting is changed only when it differs from the
                // player view's, and player fullscreen follows the same flag.
                if (vpc.isSameLayer() != isSameLayer) {
                    vpc.setSameLayer(isSameLayer)
                    vpc.setPlayerFullscreen(isSameLayer)
                }
                it.attachPlayerView(vpc)
                host.currentPage?.let { pageView ->
                    if (pageView is ApiInvokeCallback) {
                        pageView.post(pageView.fullscreenRelayoutTask())
                    }
                }
                // Iterating a copy lets a callback unregister itself during notification without a
                // concurrent modification error on the LinkedList.
                fullscreenStateCallbacks.toList().forEach { callback ->
                    callback.onFullscreenStateChanged(pageId, vpc, playerId, true, activity.requestedOrientation)
                }
            }
            pipViewScreenChange(host)
        }
    }

    fun startLivePlayerPipMode(session: LivePlayerSession, updateInterface: Boolean) {
        val host = session.host
        if (!isLivePlayerInPipMode(host)) {
            val window = obtainPlayerWindow(host)
            session.view?.let {
                val offsetPoint = it.getOffsetPoint(android.R.id.content)
                // Converts the view into content-frame coordinates, for example offset (20, 300)
                // with size 360x200 gives Rect(20, 300, 380, 500), so the floating view starts
                // where the original sat.
                val rect = Rect(offsetPoint.x, offsetPoint.y, offsetPoint.x + it.width, offsetPoint.y + it.height)
                if (updateInterface) {
                    session.isPaused = true
                }
                liveComponentNotifyEnterOrLeave(session.host, session.getNativeViewId(), true)
                window.showLivePlayer(session, rect)
                livePlayerInPipMode = session
            }
        }
    }

    fun startLivePusherPipMode(session: LivePusherSession, updateInterface: Boolean) {
        val host = session.host
        if (!isLivePusherInPipMode(host)) {
            val window = obtainPlayerWindow(host)
            session.view?.let {
                val offsetPoint = it.getOffsetPoint(android.R.id.content)
                val rect = Rect(offsetPoint.x, offsetPoint.y, offsetPoint.x + it.width, offsetPoint.y + it.height)
                if (updateInterface) {
                    session.isPaused = true
                }
                liveComponentNotifyEnterOrLeave(host, session.getNativeViewId(), true)
                window.showLivePusher(session, rect)
                livePusherInPipMode = session
            }
        }
    }

    fun startVideoPipMode(
        host: Host,
        pageId: Int,
        playerId: String,
        updateInterface: Boolean
    ) {
        if (!isVideoInPipMode(host)) {
            val window = obtainPlayerWindow(host)
            PlayerServiceManager.getPlayerContext(host.appId, pageId, playerId)?.let {
                // Continues only when VideoPlayers.checkState accepts state 3 for this context;
                // otherwise nothing changes and no PiP starts.
                if (VideoPlayers.checkState(it, 3)) {
                    it.getPlayerView()?.let { view ->
                        val offsetPoint = view.getOffsetPoint(android.R.id.content)
                        val rect = Rect(offsetPoint.x, offsetPoint.y, offsetPoint.x + view.width, offsetPoint.y + view.height)
                        if (updateInterface) {
                            it.setFullscreen(true)
                            it.updateSourceKey()
                        }
                        videoNotifyEnterOrLeave(host, it, true)
                        window.showVideo(it, rect)
                        // Playback is started after the view moves into the window and before the
                        // session is recorded as the video in PiP.
                        it.startPlayback(true)
                        videoPlayerInPipMode = it
                    }
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun stopFullscreenMode(host: Host) {
        val activity = host.activity
        pendingFullscreenInfo?.let {
            // Cleared first so isInFullscreenMode returns false while the callbacks below run.
            pendingFullscreenInfo = null
            it.pendingFullscreen = false
            val window = obtainPlayerWindow(host)
            val vpc = window.currentContainer()
            // Restores the orientation saved by the first startFullscreenMode of this session, not
            // the one recorded in PendingFullscreenInfo.
            activity.requestedOrientation = notFullscreenOrientation
            // The player is found from the fullscreen container's ids, while its destination comes
            // from the container registered under the saved page id.
            val playerContext = PlayerServiceManager.getPlayerContext(host.appId, vpc.getPageId(), vpc.playerId)
            val vpcOld = vpcMap.get(it.pageId).getContainer(it.playerId)
            playerContext?.attachPlayerView(vpcOld)
            // The lock is released once the player is back in its page container.
            playerContext?.setLocked(false)
            fullscreenStateCallbacks.toList().forEach { callback ->
                callback.onFullscreenStateChanged(it.pageId, vpcOld, it.playerId, false, 0)
            }
            host.currentPage?.let { pageView ->
                if (pageView is ApiInvokeCallback) {
                    pageView.apply {
                        // Embedded fullscreen state is reset only when the page flagged it; the
                        // layout update posted below runs in either case.
                        if (pageView.pageCore.videoEmbeddedFullScreen) {
                            pageView.pageCore.videoEmbeddedFullScreen = false
                            pageView.clearFullscreenState()
                            pageView.restoreLayout()
                            if (host is AppHost) {
                                ScreenAdapterFactory.adapterOf(host).exitFullscreen()
                            }
                        }
                        // Posted so the layout update runs after the player view has been
                        // reattached and the page restored.
                        post { pageView.updateLayout(isKeepPosition = false, allowInterceptTouch = false) }
                    }
                }
            }
            pipViewScreenChange(host)
            // Runs last, after reattachment and the screen-change notice, so the position reflects
            // the restored layout.
            playerContext?.refreshPosition()
        }
    }

    fun stopLivePlayerPipMode(host: Host, session: LivePlayerSession? = null) {
        livePlayerInPipMode?.let {
            // Returns without clearing livePlayerInPipMode when the recorded session does not
            // report PiP mode.
            if (!it.isInPipMode()) return
            val window = obtainPlayerWindow(host)
            window.hideLivePlayer()
            liveComponentNotifyEnterOrLeave(host, it.getNativeViewId(), false)
            session?.isPipEnabled = true
        }
        livePlayerInPipMode = null
    }

    fun stopLivePusherPipMode(host: Host, session: LivePusherSession, updateInterface: Boolean) {
        if (!updateInterface) {
            // A call without updateInterface schedules the real stop 500 ms later with
            // updateInterface set to true and returns, leaving livePusherInPipMode set until then.
            MainThreadHandler.getInstance().postDelayed({ stopLivePusherPipMode(session.host, session, true) }, 500L)
            return
        } else {
            livePusherInPipMode?.let {
                if (!it.isInPipMode()) return
                val window = obtainPlayerWindow(host)
                window.hideLivePusher()
                liveComponentNotifyEnterOrLeave(it.host, it.getNativeViewId(), false)
                session.stop()
                // The pusher is stopped at once and restarted 800 ms later.
                MainThreadHandler.getInstance().postDelayed({ session.start(true) }, 800L)
            }
        }
        livePusherInPipMode = null
    }

    fun stopVideoPipMode(host: Host) {
        videoPlayerInPipMode?.let {
            if (!it.isInPipMode()) return
            val window = obtainPlayerWindow(host)
            window.hideVideo()
            videoNotifyEnterOrLeave(host, it, false)
            // A new surface is requested for the page view only when the context is not marked
            // fullscreen; fullscreen is cleared afterwards either way.
            if (!it.isFullscreen()) {
                it.getPlayerView()?.requestSurface { surface ->
                    it.setSurface(surface)
                }
            }
            it.setFullscreen(false)
        }
        videoPlayerInPipMode = null
    }

    /**
     * Returns the same shared window as obtainPlayerWindow, creating it if it is absent.
     */
    fun takeControl(host: Host): PlayerWindowView = obtainPlayerWindow(host)

    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        // Removing a callback that was never registered does nothing.
        if (!fullscreenStateCallbacks.contains(callback)) return
        fullscreenStateCallbacks.remove(callback)
    }

    fun unregisterVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.remove(vpc.getPageCoreId())
    }

    fun videoNotifyEnterOrLeave(host: Host, player: PlayerContext, enter: Boolean) {
        val jsonObject = JSONObject()
        val type = if (enter) "enter" else "leave"
        jsonObject.put("type", type)
        // The player tag and type form the event name; for example, tag "v1" leaving gives
        // "pictureInPictureStatus_v1_leave".
        host.sendToServiceJSBridge("pictureInPictureStatus_${player.getPlayerTag()}_$type", jsonObject.toString(), 0, null)
    }

    /**
     * Callbacks are notified in the order they were registered.
     */
    private val fullscreenStateCallbacks = LinkedList<OnFullscreenStateCallback>()

    /**
     * Snapshot taken when fullscreen starts, holding the player's identity and the activity's
     * orientation, system UI visibility and cutout mode from that moment.
     */
    data class PendingFullscreenInfo(
        val pageId: Int, val playerId: String, var pendingFullscreen: Boolean,
        var oldOrientationIfNeedRotate: Int, val oldSystemUiVisibility: Int, val cutoutMode: Int
    )

    /**
     * Receives true with the requested orientation when fullscreen starts, and false with
     * direction 0 when it stops.
     */
    interface OnFullscreenStateCallback {
        fun onFullscreenStateChanged(pageId: Int, container: VideoContainer, playerId: String, state: Boolean, direction: Int)
    }
}
