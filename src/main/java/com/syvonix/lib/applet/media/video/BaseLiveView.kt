package com.syvonix.lib.applet.media.video

import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host

/** The frame of a floating (picture-in-picture) live view, in the applet's screen. */
open class BaseLiveView(host: Host) : FrameLayout(host.activity)
