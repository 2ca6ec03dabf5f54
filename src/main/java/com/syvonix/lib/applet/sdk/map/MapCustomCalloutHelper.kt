package com.syvonix.lib.applet.sdk.map

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.cover.CoverLayout
import com.syvonix.lib.applet.cover.CoversManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams

/**
 * Builds a marker's custom callout: the page's cover views for it, inserted by a covers manager of
 * their own into a layout that wraps them. The map draws the callout as an image, so its covers send
 * the page no events; an image cover's load tells [onSizeChanged] instead, and the map draws it anew.
 */
class MapCustomCalloutHelper {

    /** The callout's view, or null when the params hold no cover that could be inserted. */
    fun createCustomCallout(
        context: Context,
        host: Host?,
        params: CustomCalloutCoverParams,
        onSizeChanged: (() -> Unit)?
    ): View? {
        val layout = CoverLayout(context)
        val covers = CoversManager(host, null, layout, layout, emptyList(), false, onSizeChanged)
        params.covers?.forEach { cover ->
            val json = cover.params?.toString()
            when (cover.event) {
                "insertTextView" -> covers.insertTextView(json, null)
                "insertImageView" -> covers.insertImageView(json, null)
                "insertScrollView" -> covers.insertScrollView(json, null)
            }
        }
        return if (layout.childCount > 0) layout else null
    }
}
