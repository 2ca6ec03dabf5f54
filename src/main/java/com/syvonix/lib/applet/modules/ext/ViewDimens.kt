package com.syvonix.lib.applet.modules.ext

import android.view.View

/** dip to whole pixels at the view's density. */
fun View.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

/** sp to pixels at the view's font scale. */
fun View.sp(value: Int): Float = value * resources.displayMetrics.scaledDensity
