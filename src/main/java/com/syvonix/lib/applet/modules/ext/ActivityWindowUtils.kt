/*
 * Extension helpers on Activity for storage permission requests and window appearance: system UI
 * flags, fullscreen state, transparency, display cutout mode and status bar. The permission
 * helpers choose permission names by API level and pass checkPermissions' granted, rationale and
 * permanently denied outcomes to the caller's callbacks. setSystemUiFlags and clearSystemUiFlags
 * rewrite only masked bits through updateSystemUiVisibility, while setFullscreenUi and
 * clearFullscreenUi replace the whole flag set.
 */
package com.syvonix.lib.applet.modules.ext

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.permission.checkPermissions

fun Activity.checkStoragePermissions(
    mediaTypes: Int,
    handleGrantedSync: () -> Unit,
    handleDenied: (Array<String>) -> Unit,
    shouldShowRationale: () -> Unit
) {
    // On Android 13 and later only image access is requested, and only when bit 2 of mediaTypes is
    // set: mediaTypes 3 yields READ_MEDIA_IMAGES, 1 yields an empty array; older versions always
    // request READ_EXTERNAL_STORAGE whatever mediaTypes holds.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        mutableListOf<String>().apply {
            // 标志位2：请求读取图片权限
            if ((mediaTypes and 2) == 2) {
                add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        }.toTypedArray()
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    this.checkPermissions(
        *permissions,
        granted = handleGrantedSync,
        explained = shouldShowRationale,
        forever = { handleDenied(permissions) }
    )
}

fun Activity.setFullscreenUi() {
    val decorView = window.decorView
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
}

fun Activity.isActivityDestroyed(): Boolean {
    return this.isFinishing || this.isDestroyed
}

fun Activity.isFullScreen(): Boolean {
    fun hasFlag(flagTo: Int, flagContent: Int): Boolean {
        // Because infix calls bind tighter than ==, this tests ((~content & to) | content) == to,
        // true when every bit of flagContent is set in flagTo: to 0b1010, content 0b0010 gives
        // 0b1000 | 0b0010 = 0b1010, so true.
        return ((flagContent.inv() and flagTo) or flagContent == flagTo)
    }

    window?.also {
        val flags = it.attributes.flags
        val systemUiVisibility = it.decorView.systemUiVisibility
        return hasFlag(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                || hasFlag(systemUiVisibility, View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
    return false
}

fun Activity.setTransparentWindow() {
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    window.decorView.background = null
}

fun Activity.clearFullscreenUi() {
    val decorView = window.decorView
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

fun Activity.clearSystemUiFlags(flags: Int) {
    updateSystemUiVisibility(0, flags)
}

fun Activity.fullScreenOn(immersive: Int? = null, color: Int? = null, useOldSystemUiFlags: Boolean = false) {
    window?.also {
        it.fullScreenOnBySystemUiFlags(immersive, color, useOldSystemUiFlags)
    }
}

@JvmOverloads
fun Activity.updateStatusBar(
    uiConfig: FinAppConfig.UIConfig?,
    immersive: Int?,
    color: Int?,
    useOldSystemUiFlags: Boolean = false
) {
    window?.also {
        it.updateStatusBar(this, uiConfig, immersive, color, hideNavigationBar = useOldSystemUiFlags)
    }
}

fun Activity.setStatusBarTransparent(immersive: Int?, color: Int?) {
    window?.also {
        it.setStatusBarTransparent(immersive, color)
    }
}

fun Activity.setSystemUiFlags(flags: Int) {
    updateSystemUiVisibility(flags, flags)
}

fun Activity.updateSystemUiVisibility(flags: Int, mask: Int) {
    window?.decorView?.apply {
        // Bits outside mask are kept and bits inside mask are taken from flags: current 0b0110,
        // flags 0b0001, mask 0b0011 gives 0b0100 | 0b0001 = 0b0101.
        systemUiVisibility = systemUiVisibility and mask.inv() or (flags and mask)
    }
}

fun Activity.setShortEdgesCutoutMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window?.apply {
            attributes?.also {
                it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // Assigning the params back to the window makes it apply the changed cutout mode.
            attributes = attributes
        }
    }
}

fun Activity.checkWriteStoragePermission(
    handleGrantedSync: () -> Unit,
    handleDenied: (Array<String>) -> Unit,
    shouldShowRationale: () -> Unit
) {
    // Below Android 11 the write permission is requested; from Android 11 on handleGrantedSync
    // runs at once with no request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        this.checkPermissions(
            *arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            granted = handleGrantedSync,
            explained = shouldShowRationale,
            forever = { handleDenied(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) }
        )
        return
    }
    handleGrantedSync()
}
