package com.syvonix.lib.applet.modules.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * Base of the SDK's own screens. Written from its subclasses: each names the status bar style it
 * wants; ThemeModeUtil sets a screen's night mode through its AppCompat delegate. The SDK's common
 * screens (about, scopes, feedback, store kind, web page, media viewer) take the UI config's theme
 * style and orientation as they open.
 */
open class BaseActivity : AppCompatActivity() {
    enum class StatusBarStyle {
        TRANSPARENT_FRONT_LIGHT,
        TRANSPARENT_FRONT_AUTO,
        TRANSPARENT_FRONT_DARK,
        DEFAULT
    }

    open fun initStatusBarStyle(): StatusBarStyle = StatusBarStyle.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        val config = if (FinAppEnv.isInit) FinAppEnv.finAppConfig else FinAppClient.finAppConfig
        ThemeModeUtil.checkConfigActivityDarkMode(this, config?.uiConfig, IntentsKt.getAppId(intent))
        OrientationUtil.INSTANCE.applyOrientation(this)
        super.onCreate(savedInstanceState)
    }
}
