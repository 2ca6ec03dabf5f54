package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.server.android.FinAndroidMediaPlayer

/** Makes the engine a player runs on: the system MediaPlayer's wrapper. */
object FinMediaPlayerClient {

    @JvmStatic
    fun getMediaPlayer(): AbsFinMediaPlayer = FinAndroidMediaPlayer()

    /** Whether the host app ships the IjkPlayer engine (its players want the surface again after a reset). */
    @JvmStatic
    fun hasIjkPlayer(): Boolean = runCatching { Class.forName("tv.danmaku.ijk.media.player.IjkMediaPlayer") }.isSuccess
}
