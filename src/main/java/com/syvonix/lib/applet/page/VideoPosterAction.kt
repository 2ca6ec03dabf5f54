/*
 * Passes id and params to the player's setPoster; invoke forwards to applyPoster, so the action
 * can be handed around as a function of the player.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.media.video.VideoPlayerContainer

internal class VideoPosterAction(
    private val id: String,
    private val params: String
) : (VideoPlayerContainer) -> Unit {
    fun applyPoster(player: VideoPlayerContainer) {
        player.setPoster(id, params)
    }

    override fun invoke(player: VideoPlayerContainer) {
        applyPoster(player)
    }

}
