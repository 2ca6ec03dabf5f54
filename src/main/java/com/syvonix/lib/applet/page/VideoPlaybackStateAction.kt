/*
 * Passes id and params to the player's setPlaybackState; invoke forwards to applyPlaybackState, so
 * the action can be handed around as a function of the player.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.media.video.VideoPlayerContainer

internal class VideoPlaybackStateAction(
    private val id: String,
    private val params: String
) : (VideoPlayerContainer) -> Unit {
    fun applyPlaybackState(player: VideoPlayerContainer) {
        player.setPlaybackState(id, params)
    }

    override fun invoke(player: VideoPlayerContainer) {
        applyPlaybackState(player)
    }

}
