/*
 * The menu itself is the full-screen dimmed layer, and a click anywhere on it dismisses the menu.
 * show reads the favourite state each time it opens, to label the item. toggleFavorite reads the
 * state again to choose between add and remove, and closes the menu once the manager reports back.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host

/**
 * The SDK's own more menu: a panel at the bottom (at the side in landscape) over a dimmed page, with
 * the favourite switch and cancel. A tap outside the panel closes it.
 */
internal class MoreMenu(private val host: Host) : AbsMoreMenu(host.activity) {

    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        // Being clickable, the panel consumes taps on its empty space, so they do not fall through
        // to the layer's dismiss listener.
        isClickable = true
    }
    private val favoriteItem = item(R.string.fin_applet_more_menu_favorite) { toggleFavorite() }

    init {
        // 0x99000000 is a Long literal in Kotlin, so toInt gives the ARGB int: black at alpha
        // 0x99.
        setBackgroundColor(0x99000000.toInt())
        visibility = View.GONE
        setOnClickListener { dismiss() }
        panel.addView(favoriteItem)
        panel.addView(item(android.R.string.cancel) { dismiss() })
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    private fun item(text: Int, onClick: () -> Unit) = TextView(context).apply {
        setText(text)
        setTextColor(Color.BLACK)
        textSize = 16f
        gravity = Gravity.CENTER
        // These paddings are raw pixels, not dp.
        setPadding(0, 40, 0, 40)
        setOnClickListener { onClick() }
    }

    override fun updateOrientation(orientation: Int) {
        // Only these two fixed constants count as landscape. Sensor or user landscape values get
        // the bottom panel.
        val landscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
            orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        panel.layoutParams = if (landscape) {
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END)
        } else {
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        }
    }

    override fun show() {
        // isFavorite returns a nullable Boolean. Comparing with true treats null, meaning unknown,
        // as not a favourite, so the item offers to add it.
        val favorite = AppletFavoriteManager.instance.isFavorite(host.finAppConfig.userId, host.appId) == true
        favoriteItem.setText(if (favorite) R.string.fin_applet_more_menu_unfavorite else R.string.fin_applet_more_menu_favorite)
        visibility = View.VISIBLE
        bringToFront()
    }

    override fun dismiss() {
        visibility = View.GONE
    }

    private fun toggleFavorite() {
        val manager = AppletFavoriteManager.instance
        val callback = object : FinCallback<Any?> {
            // The menu closes on success and on error alike; the item's label is refreshed the
            // next time show runs.
            override fun onSuccess(result: Any?) = dismiss()
            override fun onError(code: Int, error: String?) = dismiss()
            override fun onProgress(status: Int, info: String?) {}
        }
        // The state is read again at tap time rather than reusing the value show saw.
        if (manager.isFavorite(host.finAppConfig.userId, host.appId) == true) {
            manager.removeFavorite(host, callback)
        } else {
            manager.addFavorite(host, callback)
        }
    }
}
