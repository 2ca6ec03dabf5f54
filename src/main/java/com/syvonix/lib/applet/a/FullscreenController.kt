package com.syvonix.lib.applet.a

import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity

/**
 * The applet screen's full-screen component, one per activity (found through ComponentFactory).
 * Written from the video window manager's and the same-layer video's calls: entering and leaving
 * the full screen a video took.
 */
abstract class FullscreenController(val activity: FragmentActivity) {

    init {
        ComponentFactory.register(activity, this)
    }

    /** The status bar and the system bars hide (a same-layer video went full screen in its page). */
    @Suppress("DEPRECATION")
    open fun enter() {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /** The status bar and the system bars show again. */
    @Suppress("DEPRECATION")
    open fun exitFullscreen() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
