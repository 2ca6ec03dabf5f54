package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext
import com.syvonix.lib.applet.media.video.playercontext.VideoPlayer

/** Whether a video of this size stands upright (taller than wide); null while its size is unknown. */
fun calculateAspectRatio(width: Int, height: Int): Boolean? =
    if (width <= 0 || height <= 0) null else height > width

/** Whether the player's video stands upright; a video of unknown size counts as lying. */
fun isPortraitVideo(player: VideoPlayer): Boolean =
    calculateAspectRatio(player.videoWidth, player.videoHeight) ?: false

/** The player rules the window manager asks of a page's player. Written from its calls. */
object VideoPlayers {

    /** The screen orientation that fits the video: portrait for an upright one, else landscape. */
    fun orientationOf(player: PlayerContext): Int =
        if (isPortraitVideo(player)) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    /** Whether the player has come at least to [state] and has not gone past completion (7). */
    fun checkState(player: PlayerContext, state: Int): Boolean = player.getPlaybackState() in state..7
}
