/*
 * Passes id and params to the player's setSource; invoke forwards to applyVideoSource, so the
 * action can be handed around as a function of the player.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.media.video.VideoPlayerContainer

internal class VideoSetSourceAction(
    private val id: String,
    private val params: String
) : (VideoPlayerContainer) -> Unit {
    fun applyVideoSource(player: VideoPlayerContainer) {
        player.setSource(id, params)
    }

    override fun invoke(player: VideoPlayerContainer) {
        applyVideoSource(player)
    }

}
