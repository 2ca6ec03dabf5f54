package com.syvonix.lib.applet.media.video

import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

/**
 * The layer of a page's videos, over its web view: one VideoContainer per player id, placed by the
 * player's position option. The page's video actions reach the page's players through it (a
 * source, poster or danmaku update as a partial PlayerOptions, a playback state as a player
 * message), and the window manager gives a video back to it after full screen.
 */
class VideoPlayerContainer(private val pageCore: PageCore) : FrameLayout(pageCore.context) {

    private val containers = HashMap<String, VideoContainer>()
    private var pagePaused = false

    init {
        PlayerWindowManager.registerVideoPlayerContainer(this)
    }

    fun getPageCoreId(): Int = pageCore.pageCoreId

    /** The container of [playerId] in this page (tagged with the id, so that a cover may name it its parent), made on first use. */
    fun getContainer(playerId: String): VideoContainer = containers.getOrPut(playerId) {
        VideoContainer(context).also { it.tag = playerId; addView(it, LayoutParams(0, 0)) }
    }

    /**
     * The page's <video> (insertVideoPlayer): its player from the player service, attached to its
     * container with the options. A same-layer video's picture and controls go to its widgets.
     */
    fun insertVideoPlayer(params: String?, callbackId: String?) {
        val options = gSon.fromJson(params, PlayerOptions::class.java)
        val id = options?.videoPlayerId
        if (id.isNullOrEmpty()) {
            pageCore.invokeCallbackHandler(callbackId, apiFailString("insertVideoPlayer", "no videoPlayerId"))
            return
        }
        val container = getContainer(id).also { it.setSameLayer(options.sameLayer == true) }
        PlayerServiceManager.createPlayerContext(pageCore.host, pageCore.pageCoreId, id) {
            it.attach(pageCore, container, options)
            pageCore.invokeCallbackHandler(callbackId, apiOkString("insertVideoPlayer"))
        }
    }

    fun isPagePaused(): Boolean = pagePaused

    /** The page is hidden or shows again; then the autoplay videos that waited for it start. */
    fun setPagePaused(paused: Boolean) {
        pagePaused = paused
        if (paused) return
        for (id in containers.keys) {
            val player = player(id)?.takeIf { it.getExtraBoolean("autoPlayIfResume") } ?: continue
            player.setExtraBoolean("autoPlayIfResume", false)
            player.startFromState(context)
        }
    }

    fun setSource(id: String, params: String) = update(id, params)

    fun setPoster(id: String, params: String) = update(id, params)

    fun setDanmaku(id: String, params: String) = update(id, params)

    fun setPlaybackState(id: String, params: String) {
        player(id)?.handleMessage(JSONObject(params))
    }

    private fun player(id: String) = PlayerServiceManager.getPlayerContext(pageCore.host.appId, pageCore.pageCoreId, id)

    private fun update(id: String, params: String) {
        player(id)?.applyNewOptions(gSon.fromJson(params, PlayerOptions::class.java)) {}
    }
}
