package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout

/**
 * A page's video in its place in the page; covers inserted into it go to the player window's cover
 * container while the video is full screen. Written from the cover views' calls only.
 */
open class VideoContainer(context: Context) : FrameLayout(context)
