package com.syvonix.lib.applet.cover

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** A native cover view laid over the page; the system WebView passes touches over one to it. */
abstract class CoverComponent<T : View>(context: Context) : FrameLayout(context)
