/*
 * Sets the arrow texture on a polyline's options from an image load, using a bundled drawable when
 * the load fails. Both outcomes hop to the UI thread through the fragment's activity, change the
 * shared options object and push it to the polyline held in the ref. If the fragment has no
 * activity, nothing runs. If the ref still holds null, only the options object changes.
 */
package com.syvonix.mop.plugins.maps.map.tasks

import android.graphics.Bitmap
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.mop.plugins.maps.R
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.Polyline
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import kotlin.jvm.internal.Ref

internal class PolylineBitmapCallback(
    private val fragment: TencentMapFragment,
    private val options: PolylineOptions,
    private val ref: Ref.ObjectRef<Polyline?>
) : BitmapCallback {
    override fun onLoadSuccess(bitmap: Bitmap) {
        fragment.activity?.runOnUiThread {
            options.arrowTexture(BitmapDescriptorFactory.fromBitmap(bitmap))
            ref.element?.setPolylineOptions(options)
        }
    }

    override fun onLoadFailure() {
        fragment.activity?.runOnUiThread {
            options.arrowTexture(
                BitmapDescriptorFactory.fromResource(
                    R.drawable.fin_mop_plugins_map_line_foot_print_tencent
                )
            )
            ref.element?.setPolylineOptions(options)
        }
    }
}
