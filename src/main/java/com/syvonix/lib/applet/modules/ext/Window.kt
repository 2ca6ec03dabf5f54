package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import androidx.core.graphics.ColorUtils

/**
 * Lays the content out full screen and hides the status bar, optionally hiding the navigation bar too,
 * and sets the status bar icon color from the status bar color or color-primary.
 */
@JvmOverloads
@Suppress("unused")
internal fun Window.fullScreenOnBySystemUiFlags(
    statusBarColor: Int? = null,
    colorPrimary: Int? = null,
    hideNavigationBar: Boolean = false,
) {
    val decorView = decorView
    // Translucent flags are cleared so that the system ui visibility flags below decide the
    // layout.
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    val flags =
        if (hideNavigationBar) {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        }

    // A status bar color takes precedence over colorPrimary. With neither, the current light
    // status bar bit is kept.
    val lightStatusBar =
        if (statusBarColor != null) {
            !(ColorUtils.calculateLuminance(statusBarColor) >= 0.5)
        } else if (colorPrimary != null) {
            (ColorUtils.calculateLuminance(colorPrimary) >= 0.5)
        } else {
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

    // Assigning replaces every earlier visibility flag. Only the light status bar bit can carry
    // over.
    decorView.systemUiVisibility = if (lightStatusBar) {
        flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        flags
    }
}

/**
 * only set status bar transparent, the full screen content behind status bar
 * if [drawStatusBarBackground], draw system bar backgrounds.
 * and set status bar icon color from the status bar color or color-primary.
 */
@JvmOverloads
internal fun Window.setStatusBarTransparent(
    statusBarColor: Int?,
    colorPrimary: Int?,
    drawStatusBarBackground: Boolean = true,
) {
    // clear translucent status and navigation bars
    clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
    )
    val decorView = decorView
    // Status bar colors only take effect when the window draws system bar backgrounds. When false,
    // the flag is left as it was.
    if (drawStatusBarBackground) {
        // draw status bar background
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }
    // With no status bar color or colorPrimary, light status bar icons are used.
    val lightBg =
        if (statusBarColor != null) {
            !(ColorUtils.calculateLuminance(statusBarColor) >= 0.5)
        } else if (colorPrimary != null) {
            (ColorUtils.calculateLuminance(colorPrimary) >= 0.5)
        } else {
            false
        }
    if (lightBg) {
        this.statusBarColor = Color.TRANSPARENT
        // Replacing the flags also drops fullscreen and hide navigation flags set by
        // fullScreenOnBySystemUiFlags, so the status bar shows again.
        decorView.systemUiVisibility = (
                        // fullscreen content
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // status bar text color is dark
                        or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                )
    } else {
        this.statusBarColor = Color.TRANSPARENT
        // fullscreen content
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}

/**
 * In landscape with the landscape status bar hidden, goes full screen by system ui flags,
 * otherwise makes the status bar transparent.
 *
 * @param hideNavigationBar when going full screen, also hide the navigation bar
 * @param drawSystemBarBackgrounds when making the status bar transparent, draw system bar backgrounds
 */
@JvmOverloads
internal fun Window.updateStatusBar(
    context: Context,
    uiConfig: FinAppConfig.UIConfig?,
    statusBarColor: Int?,
    colorPrimary: Int?,
    drawSystemBarBackgrounds: Boolean = true,
    hideNavigationBar: Boolean = false,
) {
    // Landscape with a hidden landscape status bar (or a null uiConfig) goes full screen.
    // Everything else gets a transparent status bar over full screen content.
    if (context.isHideLandscapeStatusBar(uiConfig)) {
        fullScreenOnBySystemUiFlags(statusBarColor, colorPrimary, hideNavigationBar)
    } else {
        setStatusBarTransparent(statusBarColor, colorPrimary, drawSystemBarBackgrounds)
    }
}
