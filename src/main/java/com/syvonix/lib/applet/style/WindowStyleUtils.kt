package com.syvonix.lib.applet.style

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar

/** The applet window's look as its app config sets it (written from its callers: a page's navigation bar, the offline web page). */
object WindowStyleUtils {

    /** A page's navigation bar colour (`navigationBarBackgroundColor`), black when it names none or a bad one. */
    @JvmStatic
    fun getNavigationBarBackgroundColor(appConfig: AppConfig, url: String?): Int = try {
        Color.parseColor(appConfig.getWindowValue(url, "navigationBarBackgroundColor") as? String ?: "#000000")
    } catch (e: RuntimeException) {
        Color.BLACK
    }

    /** A page's `pageOrientation` as the screen orientation to ask for: landscape, auto (any), else portrait. */
    @JvmStatic
    fun getScreenOrientation(appConfig: AppConfig, url: String?): Int = when (appConfig.getWindowValue(url, "pageOrientation")) {
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /** The window's orientation, and its bars: hidden when [fullscreen], else a transparent status bar over the content. */
    @JvmStatic
    fun applyWindowStyle(host: Host, navigationStyle: String, fullscreen: Boolean, screenOrientation: Int) {
        host.activity.requestedOrientation = screenOrientation
        val window = host.activity.window
        if (fullscreen) {
            window.fullScreenOnBySystemUiFlags()
        } else {
            window.updateStatusBar(host.activity, host.finAppConfig.uiConfig, null, null)
        }
    }

    /** The capsule shows in a portrait window and hides in a landscape one. */
    @JvmStatic
    fun applyCapsuleStyle(capsuleView: CapsuleView, screenOrientation: Int) {
        capsuleView.visibility = if (isLandscape(screenOrientation)) View.GONE else View.VISIBLE
    }

    /** The navigation bar hides in landscape, where the SDK's settings hide the landscape status bar. */
    @JvmStatic
    fun applyNavigationBarStyle(finAppConfig: FinAppConfig, navigationBar: NavigationBar, screenOrientation: Int) {
        val hide = isLandscape(screenOrientation) && finAppConfig.uiConfig?.isHideLandscapeStatusBar != false
        navigationBar.visibility = if (hide) View.GONE else View.VISIBLE
    }

    private fun isLandscape(screenOrientation: Int) = screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
        screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
}
