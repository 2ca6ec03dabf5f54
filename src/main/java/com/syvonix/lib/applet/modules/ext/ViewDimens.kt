package com.syvonix.lib.applet.modules.ext

import android.view.View

/** dip to whole pixels at the view's density. */
fun View.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

/** sp to pixels at the view's font scale. */
fun View.sp(value: Int): Float = value * resources.displayMetrics.scaledDensity

/**
 * Runs block, then writes back the configuration as it was before, undoing what block changed in
 * it (a WebView's construction may change the locale); returns block's result.
 */
internal inline fun <T> android.content.Context.createWithConfigurationRestore(block: android.content.Context.() -> T): T {
    val config = android.content.res.Configuration(resources.configuration)
    return block().also { resources.updateConfiguration(config, null) }
}
