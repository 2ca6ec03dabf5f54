package com.syvonix.lib.applet.a

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.ApiInvokeCallback

/**
 * The applet screen's orientation policy (orientation/{page,portrait,sensor}), one of the
 * per-device adapters ScreenAdapterFactory makes: what the screen asks for when it is made, and
 * what a page's orientation (setPageOrientation, the adapter's setOrientation) may change.
 */
abstract class ScreenOrientationApi(protected val host: AppHost) : FullscreenController(host.activity) {

    /** The screen is made: the policy asks for its orientation. */
    override fun onCreate() {
    }

    override fun setOrientation(orientation: String?, callback: ApiInvokeCallback) =
        setPageOrientation(orientation, callback)

    /** A page asks for "portrait", "landscape" or "auto"; a policy that does not follow pages ignores it. */
    open fun setPageOrientation(pageOrientation: String?, callback: ApiInvokeCallback) {
    }

    /** A screen sharing the display with others (multi-window) cannot hold an orientation; it takes any. */
    fun isOrientationUnlocked(): Boolean = isHostReleased
}
