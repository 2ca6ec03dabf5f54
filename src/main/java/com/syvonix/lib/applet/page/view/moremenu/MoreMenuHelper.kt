package com.syvonix.lib.applet.page.view.moremenu

import android.app.Activity

import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * What the more menus read of the applet on a screen.
 */
object MoreMenuHelper {

    /** Whether the user has the screen's applet in favourites; null when not known. */
    @JvmStatic
    fun isAppletFavorite(activity: Activity): Boolean? {
        val host = (activity as? FinAppHomeActivity)?.host ?: return null
        return AppletFavoriteManager.instance.isFavorite(host.finAppConfig.userId, host.appId)
    }
}
