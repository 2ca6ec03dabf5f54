/*
 * Receives the result of a network icon load and hands it to a UI-thread runnable that finishes
 * the marker setup begun in createMarker. Its public fields are the state those runnables read:
 * the screen density captured when the load began, the shared options and marker refs, and the
 * model marker.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.graphics.Bitmap
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.jvm.internal.Ref

class MarkerIconCallback(
    private val fragment: GoogleMapFragment,
    val densityDpi: Int,
    val optionsRef: Ref.ObjectRef<MarkerOptions>,
    val mapMarker: com.syvonix.mop.plugins.maps.map.model.Marker,
    val markerRef: Ref.ObjectRef<Marker?>
) : BitmapCallback {
    /**
     * Marker and options are updated on the UI thread. A result is dropped if the fragment has been
     * detached.
     */
    override fun onLoadSuccess(bitmap: Bitmap) {
        val activity = fragment.activity ?: return
        activity.runOnUiThread(ScaledIconRunnable(this, bitmap, activity))
    }

    override fun onLoadFailure() {
        val activity = fragment.activity ?: return
        activity.runOnUiThread(FallbackIconRunnable(this, activity))
    }
}
