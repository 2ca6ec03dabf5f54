package com.syvonix.lib.applet.utils

import android.content.res.Resources
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** The system bars' sizes (written from its caller: the keyboard padding of the pages). */
object DisplayUtils {

    /** The navigation bar's height in pixels (the platform's `navigation_bar_height`); 0 without one. */
    @JvmStatic
    fun getNavigationBarHeight(): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /** Whether the window shows the navigation bar now. */
    @JvmStatic
    fun isNavigationBarShown(window: Window): Boolean =
        ViewCompat.getRootWindowInsets(window.decorView)?.isVisible(WindowInsetsCompat.Type.navigationBars()) == true
}
