package com.syvonix.lib.applet.menu

import android.view.ViewGroup

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu

/**
 * The SDK's more menu over the applet's screen: made and laid over the root layout on first open.
 */
class DefaultMenuController(private val host: Host) : MenuController {

    private var moreMenu: AbsMoreMenu? = null

    fun openMoreMenu() {
        val menu = moreMenu ?: AbsMoreMenu.create(host).also {
            host.rootView().addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            moreMenu = it
        }
        menu.show()
    }
}
