package com.syvonix.lib.applet.a

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.ApiInvokeCallback

/**
 * A screen's adapter, one per activity, made by ScreenAdapterFactory: the applet screen's
 * per-device one (its orientation), or the letterboxing LetterboxAdapter. Written from its
 * callers: the factory and its lifecycle observer (`onAttached`, `onCreate`, `onOrientationChanged`),
 * LetterboxAdapter (`activity`, `currentOrientation()`, `isHostReleased`, `onSizeChanged`),
 * OrientationController and the orientation policies (`setOrientation`, `applyOrientation`,
 * `notifyOrientationChanged`) and the video player (entering and leaving the full screen a video
 * took).
 */
abstract class FullscreenController(val activity: FragmentActivity) {

    /** The screen's orientation (Configuration.ORIENTATION_*). */
    fun currentOrientation(): Int = activity.resources.configuration.orientation

    /** The factory has made the adapter for its screen. */
    open fun onAttached() {
    }

    /** A screen sharing the display with others (multi-window) keeps no layout or orientation of its own. */
    val isHostReleased: Boolean
        get() = activity.isInMultiWindowMode

    /** The screen's size changed. */
    open fun onSizeChanged(width: Int, height: Int) {
    }

    /** The screen is created. */
    open fun onCreate() {
    }

    /** The screen turned (Configuration.ORIENTATION_*). */
    open fun onOrientationChanged(orientation: Int) {
    }

    /** A page asks for "portrait", "landscape" or "auto"; an adapter that does not follow pages ignores it. */
    open fun setOrientation(orientation: String?, callback: ApiInvokeCallback) {
    }

    /** The screen takes the orientation a page asked for: landscape, auto (the user's), else portrait. */
    fun applyOrientation(orientation: String) {
        activity.requestedOrientation = when (orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_USER
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** The applet's current page is laid out again and its page stack told. */
    fun notifyOrientationChanged() {
        (activity as? FinAppHomeActivity)?.host?.onLayoutChanged(true, null)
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
