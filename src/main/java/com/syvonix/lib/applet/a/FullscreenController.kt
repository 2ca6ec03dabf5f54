package com.syvonix.lib.applet.a

import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity

/**
 * The applet screen's full-screen component, one per activity (found through ComponentFactory).
 * Written from the video window manager's call: leaving the full screen a video took.
 */
abstract class FullscreenController(val activity: FragmentActivity) {

    init {
        ComponentFactory.register(activity, this)
    }

    /** The status bar and the system bars show again. */
    @Suppress("DEPRECATION")
    open fun exitFullscreen() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
