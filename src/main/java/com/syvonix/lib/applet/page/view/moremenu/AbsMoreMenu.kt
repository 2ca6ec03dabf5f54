package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.widget.FrameLayout

import com.syvonix.lib.applet.main.host.Host

/**
 * The applet's more menu, a layer over the page that the capsule's more button opens.
 */
abstract class AbsMoreMenu(context: Context) : FrameLayout(context) {

    /** Told of the menu's events by its owner. */
    interface MoreMenuListener

    var moreMenuListener: MoreMenuListener? = null

    /** Lays the menu out for the screen's orientation (an ActivityInfo orientation). */
    abstract fun updateOrientation(orientation: Int)

    abstract fun show()

    abstract fun dismiss()

    companion object {
        @JvmStatic
        fun create(host: Host): AbsMoreMenu = MoreMenu(host)
    }
}
