package com.syvonix.lib.applet.modules.base

import androidx.fragment.app.FragmentActivity

/**
 * Base of the SDK's own screens. Written from its subclasses: each names the status bar style it
 * wants.
 */
open class BaseActivity : FragmentActivity() {
    enum class StatusBarStyle {
        TRANSPARENT_FRONT_LIGHT,
        DEFAULT
    }

    open fun initStatusBarStyle(): StatusBarStyle = StatusBarStyle.DEFAULT
}
