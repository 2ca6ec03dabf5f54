package com.syvonix.lib.applet.canvas

import android.content.Context
import android.view.View

/**
 * The view a script's canvas is shown in.
 */
open class CanvasView(context: Context) : View(context)
