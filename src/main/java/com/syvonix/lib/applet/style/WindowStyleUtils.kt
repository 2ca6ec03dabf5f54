package com.syvonix.lib.applet.style

import android.graphics.Color
import com.syvonix.lib.applet.config.AppConfig

/** The applet window's look as its app config sets it (written from its callers: a page's navigation bar). */
object WindowStyleUtils {

    /** A page's navigation bar colour (`navigationBarBackgroundColor`), black when it names none or a bad one. */
    @JvmStatic
    fun getNavigationBarBackgroundColor(appConfig: AppConfig, url: String?): Int = try {
        Color.parseColor(appConfig.getWindowValue(url, "navigationBarBackgroundColor") as? String ?: "#000000")
    } catch (e: RuntimeException) {
        Color.BLACK
    }
}
