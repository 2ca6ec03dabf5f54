/*
 * Scales a downloaded icon from DENSITY_XXHIGH to the screen density captured when the load began,
 * then applies it, and the info-window anchor that matches it, to the shared options and marker.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.graphics.Bitmap
import android.util.DisplayMetrics
import androidx.fragment.app.FragmentActivity

class ScaledIconRunnable(
    private val owner: MarkerIconCallback,
    private val bitmap: Bitmap,
    private val activity: FragmentActivity
) : Runnable {
    override fun run() {
        // Example: at 320 dpi the scale is 320 / 480 ≈ 0.667, so a 96×96 image becomes 64×64.
        val scale = owner.densityDpi / DisplayMetrics.DENSITY_XXHIGH.toFloat()
        val bitmapWidth = (bitmap.width * scale).toInt()
        val bitmapHeight = (bitmap.height * scale).toInt()
        val scaleIcon = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true)
        val processBitmap = applyIcon(activity, owner.optionsRef.element, scaleIcon, owner.mapMarker, owner.markerRef.element)
        updateInfoWindowAnchor(activity, owner.optionsRef.element, processBitmap.width, processBitmap.height, owner.mapMarker, owner.markerRef.element)
    }
}
