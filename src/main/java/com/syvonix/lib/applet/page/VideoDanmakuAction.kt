/*
 * Passes id and params to the player's setDanmaku; invoke forwards to applyDanmaku, so the action
 * can be handed around as a function of the player.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.media.video.VideoPlayerContainer

internal class VideoDanmakuAction(
    private val id: String,
    private val params: String
) : (VideoPlayerContainer) -> Unit {
    fun applyDanmaku(player: VideoPlayerContainer) {
        player.setDanmaku(id, params)
    }

    override fun invoke(player: VideoPlayerContainer) {
        applyDanmaku(player)
    }

}
