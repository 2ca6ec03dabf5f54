/*
 * Runs on the UI thread after a network icon fails to load: it decodes the bundled default marker
 * drawable, applies it through the shared options and marker refs, and then sets the info-window
 * anchor from the size of the icon actually used.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import androidx.fragment.app.FragmentActivity
import android.graphics.BitmapFactory
import com.syvonix.mop.plugins.maps.R

class FallbackIconRunnable(
    private val owner: MarkerIconCallback,
    private val activity: FragmentActivity
) : Runnable {
    override fun run() {
        val bitmap = BitmapFactory.decodeResource(
            activity.resources,
            R.drawable.fin_mop_plugins_map_marker
        )
        val processBitmap = applyIcon(activity, owner.optionsRef.element, bitmap, owner.mapMarker, owner.markerRef.element)
        updateInfoWindowAnchor(activity, owner.optionsRef.element, processBitmap.width, processBitmap.height, owner.mapMarker, owner.markerRef.element)
    }
}
