/*
 * Hosts the player of a same-layer video widget and ties it to the matching controller widget
 * through a shared SelectionHolder. Construction parses the data parameter into PlayerOptions,
 * asks the page to insert the player over the bridge, registers a fullscreen callback and polls
 * for the player view. Once the view is found, the controller client becomes the player's callback
 * and the widget surface is handed to the player core. The surface may arrive before or after the
 * player, so applySurfaceToPlayer is called from each of those points. onDestroy stops the
 * polling, removes the pairing and unregisters the callback.
 */
package com.syvonix.lib.applet.picker.selection

import android.view.Surface
import com.syvonix.lib.applet.a.ScreenAdapterFactory
import com.syvonix.lib.applet.a.FullscreenController
import com.syvonix.lib.applet.embedded.AbstractEmbeddedWidgetClient
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.VideoContainer
import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.ApiInvokeCallback
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoPlayerEmbeddedClient(page: PageCore, params: Map<String, String>, widget: IEmbeddedWidget, private val clientHolder: SelectionHolder) :
        AbstractEmbeddedWidgetClient(page, params, widget) {

    companion object {
        private const val TAG = "VideoPlayerEmbeddedWC"
    }

    /**
     * The attach poll sets this, and each fullscreen change for this player replaces it with the
     * reported container.
     */
    var videoPlayer: VideoContainer? = null
        private set
    private var surface: Surface? = null
    /**
     * onDestroy sets this so that a pending 20 ms retry returns instead of attaching to a
     * destroyed widget.
     */
    private var playerAttachStopped = false
    private lateinit var fullscreenStateCallback: PlayerWindowManager.OnFullscreenStateCallback

    init {
        initPlayer()
    }

    private fun setVideoPlayerCallback(callback: VideoPlayer.Callback?) {
        val videoPlayer = videoPlayer
        FLog.d(TAG, "setVideoPlayerCallback videoPlayer: $videoPlayer, $callback")
        videoPlayer ?: return
        videoPlayer.setCallback(callback)
    }

    /**
     * This does nothing until both the player and a surface exist, so whichever of them arrives
     * second completes the hookup.
     */
    private fun applySurfaceToPlayer() {
        val videoPlayer = videoPlayer
        if (videoPlayer == null || surface == null) {
            return
        }
        videoPlayer.playerCore?.setSurface(surface!!)
    }

    private fun initPlayer() {
        val json = params["data"]
        if (json.isNullOrBlank()) {
            return
        }

        var playerOptions: PlayerOptions?
        try {
            playerOptions = gSon.fromJson(json, PlayerOptions::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            playerOptions = null
        }

        // Missing data, unparsable JSON or a null videoPlayerId end setup here, before any
        // callback is registered or any polling starts.
        playerOptions ?: return
        val optionsPlayerId = playerOptions.videoPlayerId ?: return
        val appId = host.host.appId
        host.activity.runOnUiThread {
            // This runs on the UI thread, and sameLayer is forced to true before the options are
            // serialised into the insertVideoPlayer event.
            playerOptions.sameLayer = true
            host.onBridgeEvent(host.pageWebView, "insertVideoPlayer", gSon.toJson(playerOptions), null)
        }

        fullscreenStateCallback = object : PlayerWindowManager.OnFullscreenStateCallback {
            override fun onFullscreenStateChanged(state: Int, container: VideoContainer, playerId: String, isFullscreen: Boolean, extra: Int) {
                FLog.d(TAG, "onFullscreenStateChanged $state, $playerId, $isFullscreen, $extra")
                // Only changes for the player named in this widget's options are handled.
                if (playerId != optionsPlayerId) {
                    FLog.d(TAG, "onFullscreenStateChanged playerId dose not matched!")
                    return
                }
                // This local host shadows the client's host field, which is why the fullscreen
                // flag below is set through this@VideoPlayerEmbeddedClient.
                val host = host.host
                if (host is AppHost) {
                    val fullscreenController = ScreenAdapterFactory.adapterOf(host) as? FullscreenController
                    if (isFullscreen) {
                        fullscreenController?.enter()
                    } else {
                        fullscreenController?.exitFullscreen()
                    }
                }
                // The container reported for the new state replaces the current player, and the
                // surface is reapplied to it at the end.
                videoPlayer = container
                FLog.d(TAG, "onFullscreenStateChanged ${container == PlayerWindowManager.obtainPlayerWindow(host).currentContainer()}")
                this@VideoPlayerEmbeddedClient.host.videoEmbeddedFullScreen = isFullscreen
                val page = host.currentPage
                if (page is ApiInvokeCallback) {
                    page.refreshLayout()
                    page.refreshOrientation()
                }
                applySurfaceToPlayer()
            }
        }
        PlayerWindowManager.registerOnFullscreenStateCallback(fullscreenStateCallback)

        fun attachVideoPlayer() {
            // 此处是保证能获取到播放副层，获取不到时每 20ms 重试。
            if (playerAttachStopped) {
                return
            }
            // For example, if the player view appears 50 ms after the first try, the attempts at
            // 0, 20 and 40 ms find nothing and the one at about 60 ms attaches.
            val playerContext = PlayerServiceManager.getPlayerContext(appId, host.pageCoreId, optionsPlayerId)
            val videoPlayer = playerContext?.getPlayerView()
            FLog.d(TAG, "getVideoPlayer videoPlayer: $videoPlayer")
            videoPlayer ?: let {
                host.postDelayed({ attachVideoPlayer() }, 20L)
                return
            }

            this.videoPlayer = videoPlayer
            // The controller is bound only after the player exists, because setVideoPlayerCallback
            // returns early without one.
            bindControllerClient()
            applySurfaceToPlayer()
        }
        attachVideoPlayer()
    }

    private fun bindControllerClient() {
        val videoControllerEmbeddedClient = clientHolder.controllerClient
        FLog.d(TAG, "setVideoPlayerCallback videoControllerEmbeddedClient: $videoControllerEmbeddedClient")
        // videoControllerEmbeddedClient 是否存在？
        if (videoControllerEmbeddedClient == null) {
            // The controller widget may not exist yet. The listener removes itself on the first
            // selection and then installs that client as the player's callback.
            clientHolder.setListener(object : SelectionHolder.SelectionListener {
                override fun onItemSelected(selected: VideoControllerEmbeddedClient) {
                    FLog.d(TAG, "setVideoPlayerCallback onVideoControllerEmbeddedClientAvailable: $selected")
                    clientHolder.setListener(null)
                    setVideoPlayerCallback(selected)
                }
            })
        } else {
            setVideoPlayerCallback(videoControllerEmbeddedClient)
        }
    }

    override fun getViewId(): String? {
        return videoPlayer?.playerId
    }

    override fun onDestroy() {
        super.onDestroy()
        // The attach poll is stopped first. Then the core is released and this player's holder is
        // removed from the manager, so a later widget with the same id starts a fresh pairing.
        playerAttachStopped = true
        videoPlayer?.playerCore?.release()
        videoPlayer?.let {
            host.embeddedManager.videoEmbeddedClientsManager.removeClient(it.playerId)
        }
        // A widget without usable data registered no fullscreen callback.
        if (::fullscreenStateCallback.isInitialized) {
            PlayerWindowManager.unregisterOnFullscreenStateCallback(fullscreenStateCallback)
        }
        // Clearing the callback stops the player from calling into the controller client.
        setVideoPlayerCallback(null)
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surface ?: return
        this.surface = surface
        // 延迟 1 秒再把 surface 交给播放器
        host.postDelayed({
            applySurfaceToPlayer()
        }, 1000L)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        videoPlayer?.playerCore?.release()
    }
}
