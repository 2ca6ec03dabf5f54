package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.server.android.FinAndroidMediaPlayer

/** Makes the engine a player runs on: the system MediaPlayer's wrapper. */
object FinMediaPlayerClient {

    @JvmStatic
    fun getMediaPlayer(): AbsFinMediaPlayer = FinAndroidMediaPlayer()
}
