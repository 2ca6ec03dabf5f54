package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/**
 * The frame layout that a page's component layers (camera, canvas, live pusher) are made of.
 */
open class AppletFrameLayout(context: Context) : FrameLayout(context)
