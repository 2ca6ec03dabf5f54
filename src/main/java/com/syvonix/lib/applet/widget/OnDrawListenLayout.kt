package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/** The frame a native component's view sits in when the component draws into a surface of the page. */
open class OnDrawListenLayout(context: Context) : FrameLayout(context)
