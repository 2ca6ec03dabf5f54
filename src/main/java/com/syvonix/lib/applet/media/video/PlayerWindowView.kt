package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout

/**
 * The video player's window over the page (view id fin_applet_player_window, which the pending
 * PlayerWindowManager adds): while a video fills it full screen, the page's cover views go into its
 * cover container so that they stay over the video. Written from the cover views' calls only.
 */
open class PlayerWindowView(context: Context) : FrameLayout(context) {

    private val coverContainer = FrameLayout(context)

    /** Whether a video fills the window (set by the player when it goes full screen or back). */
    var fullScreen: Boolean = false

    init {
        addView(coverContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    fun isFullScreen(): Boolean = fullScreen

    fun getCoverContainer(): FrameLayout = coverContainer
}
