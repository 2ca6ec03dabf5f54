/*
 * Creates and refreshes AMap map markers from the plugin's Marker model, setting alpha, rotation,
 * anchor, z-index, icon and info-window offset. The icon is resolved in one of three ways: a
 * network image loaded asynchronously, a local file or default drawable decoded on the spot, or a
 * callout view rendered into a bitmap. Icon work writes into a shared MarkerOptions and then
 * pushes it to whatever map marker the getMarker lambda returns. An info window is shown
 * afterwards when the callout display setting asks for it.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.webkit.URLUtil
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.input.BitmapUtils
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.provider.hasCallout
import com.syvonix.mop.plugins.maps.map.provider.invertAngle
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import java.io.File

internal object MarkerHelper {

    /**
     * The position is only filled from the model when the passed options lack one. A blank
     * placeholder icon is set, so the marker can be added before its real icon is ready.
     */
    fun addMarker(fragment: AMapFragment, marker: Marker, options: MarkerOptions? = null): com.amap.api.maps.model.Marker {
        val markerOptions = options ?: MarkerOptions()

        if (markerOptions.position == null) {
            val latLng = LatLng(marker.latitude, marker.longitude)
            markerOptions.position(latLng)
        }

        markerOptions
            .alpha(marker.alpha ?: 1f)
            .rotateAngle(invertAngle(marker.rotate))
            .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createEmptyBitmap()))
            .zIndex(marker.zIndex ?: 0f)
        marker.anchor?.let { markerOptions.anchor(it.x, it.y) }

        // Still null while the icon is loaded before the marker is added to the map
        var amapMarker: com.amap.api.maps.model.Marker? = null

        // Icon loading runs before the marker exists, so getMarker() still returns null here.
        // Synchronous results therefore only land in markerOptions, which addMarker below
        // consumes. Asynchronous results (network load, callout re-render) read the closure later
        // and reach the added marker.
        loadMarkerIcon(fragment, marker, markerOptions) { amapMarker }
        amapMarker = fragment.map.addMarker(markerOptions).apply { `object` = marker }
        showInfoWindowIfAlways(fragment, marker, amapMarker)

        return amapMarker
    }

    private fun loadMarkerIcon(
        fragment: AMapFragment,
        marker: Marker,
        options: MarkerOptions,
        getMarker: () -> com.amap.api.maps.model.Marker?
    ) {
        val context = fragment.requireContext()
        // When hasCallout(marker) is false, the icon comes from iconPath. Otherwise a
        // CalloutViewFactory view is rendered into the icon bitmap.
        if (!hasCallout(marker)) {
            val densityDpi = context.resources.displayMetrics.densityDpi
            val path = marker.iconPath
            // Network URLs return early because the icon arrives later through IconLoadCallback.
            if (URLUtil.isNetworkUrl(path)) {
                val cb = IconLoadCallback(fragment, densityDpi, options, marker, getMarker)
                ImageLoader.get(context).load(path!!, cb)
                return
            }
            // The default drawable is used when the path is null or empty, cannot be resolved,
            // points to a missing file, or fails to decode. Example: on a 240 dpi screen the
            // density options halve the file, so a 100 px image decodes to 50 px.
            val icon = path?.let {
                if (it.isNotEmpty()) fragment.getMapHost()?.appConfig?.getLocalFileAbsolutePath(context, it)
                else null
            }.let {
                if (!it.isNullOrEmpty() && File(it).exists()) {
                    // Local icon files are decoded as 480 dpi images
                    val options = BitmapFactory.Options()
                    options.inDensity = DisplayMetrics.DENSITY_XXHIGH
                    options.inTargetDensity = densityDpi
                    BitmapFactory.decodeFile(it, options)
                } else null
            } ?: BitmapFactory.decodeResource(
                context.resources,
                R.drawable.fin_mop_plugins_map_marker
            )
            // The offset is computed after the icon is set because it reads the icon's width and
            // height from options.
            scaleAndSetIcon(context, options, icon, marker)
            updateInfoWindowOffset(context, options, marker)
            // This is null during addMarker. During updateMarker it applies the new options to the
            // existing marker at once.
            getMarker()?.setMarkerOptions(options)
        } else {
            // The variable is declared before assignment so the re-render callback can compare
            // against the descriptor it produced.
            var descriptor: BitmapDescriptor? = null
            // The callback re-renders the view only while the marker still shows the icon rendered here
            descriptor = CalloutViewFactory.createInfoWindow(
                context, fragment.getMapHost(), fragment, marker, false) {
                getMarker()?.let { m ->
                    if (descriptor in m.icons) {
                        val view = CalloutViewFactory.createInfoWindow(context, fragment.getMapHost(), fragment, marker)
                        m.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(view!!)))
                    }
                }
            }?.let { view -> BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(view)) }

            // If no callout view is produced, the marker keeps its current icon.
            descriptor?.let {
                options.icon(it)
                getMarker()?.setMarkerOptions(options)
            }
        }
    }

    /**
     * Resizing happens only when both width and height are positive. The values are converted from
     * dp to pixels, and a bitmap already at that size is reused unscaled.
     */
    private fun scaleAndSetIcon(context: Context, options: MarkerOptions, bitmap: Bitmap, marker: Marker) {
        var newBitmap: Bitmap? = null
        val newWidth = (marker.width ?: 0f)
        val newHeight = (marker.height ?: 0f)
        if (newWidth > 0 && (newHeight) > 0) {
            val scaledWidth = dpToPx(context, marker.width!!)
            val scaledHeight = dpToPx(context, marker.height!!)
            if (scaledWidth != bitmap.width || scaledHeight != bitmap.height) {
                newBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
            }
        }
        val iconBitmap = newBitmap ?: bitmap
        options.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
    }

    /**
     * A customCallout anchor overrides the callout anchor, and a missing anchor counts as 0.
     * Example: a 40x60 icon with anchor (0.5, 0.5) adds 0 horizontally and 30 px vertically, while
     * anchor (0.5, 1) adds nothing.
     */
    private fun updateInfoWindowOffset(context: Context, options: MarkerOptions, marker: Marker) {
        val anchorX = marker.callout?.let { dpToPx(context, it.anchorX) } ?: 0
        val anchorY = marker.callout?.let { dpToPx(context, it.anchorY) } ?: 0
        val finalAnchorX = marker.customCallout?.let { dpToPx(context, it.anchorX) } ?: anchorX
        val finalAnchorY = marker.customCallout?.let { dpToPx(context, it.anchorY) } ?: anchorY
        options.setInfoWindowOffset(
            finalAnchorX + ((.5f - options.anchorU) * (options.icon.width)).toInt(),
            finalAnchorY + ((1f - options.anchorV) * (options.icon.height)).toInt())
    }

    /**
     * Results are applied on the UI thread. If the fragment has no activity when loading finishes,
     * the result is dropped.
     */
    class IconLoadCallback(
        private val fragment: AMapFragment,
        private val densityDpi: Int,
        private val options: MarkerOptions,
        private val marker: Marker,
        private val getMarker: () -> com.amap.api.maps.model.Marker?
    ) : BitmapCallback {
        override fun onLoadSuccess(bitmap: Bitmap) {
            val context = fragment.activity
            context?.runOnUiThread(object : Runnable {
                override fun run() {
                    // The downloaded image is treated as 480 dpi, like local files. Example: at
                    // 320 dpi a 300 px wide image becomes 200 px before any size from the model is
                    // applied.
                    val scale = densityDpi.toFloat() / DisplayMetrics.DENSITY_XXHIGH.toFloat()
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * scale).toInt(),
                        (bitmap.height * scale).toInt(),
                        true
                    )
                    scaleAndSetIcon(context, options, scaledBitmap, marker)
                    updateInfoWindowOffset(context, options, marker)
                    getMarker()?.setMarkerOptions(options)
                }
            })
        }

        /**
         * A failed download falls back to the bundled default marker drawable.
         */
        override fun onLoadFailure() {
            val context = fragment.activity
            context?.runOnUiThread(object : Runnable {
                override fun run() {
                    val bitmap = BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.fin_mop_plugins_map_marker
                    )
                    scaleAndSetIcon(context, options, bitmap, marker)
                    updateInfoWindowOffset(context, options, marker)
                    getMarker()?.setMarkerOptions(options)
                }
            })
        }
    }

    /**
     * Only markers without a callout icon are considered. The call is posted to the fragment's
     * view so it runs after the current work; nothing happens if the view is gone.
     */
    private fun showInfoWindowIfAlways(fragment: AMapFragment, marker: Marker, amapMarker: com.amap.api.maps.model.Marker) {
        if (!hasCallout(marker)) {
            // A display value of the custom callout overrides the one of the callout
            var shouldShow = marker.callout?.display == "ALWAYS"
            marker.customCallout?.display?.let { shouldShow = it == "ALWAYS" }
            if (shouldShow) {
                fragment.view?.post { amapMarker.showInfoWindow() }
            }
        }
    }

    /**
     * Position and z-index are left unchanged. The marker's own options are reused, and the lambda
     * returns the live marker so icon results apply directly.
     */
    fun updateMarker(fragment: AMapFragment, marker: Marker, amapMarker: com.amap.api.maps.model.Marker) {
        amapMarker.`object` = marker
        amapMarker.alpha = marker.alpha ?: 1f
        amapMarker.rotateAngle = invertAngle(marker.rotate)
        marker.anchor?.let { amapMarker.setAnchor(it.x, it.y) }
        loadMarkerIcon(fragment, marker, amapMarker.options) { amapMarker }
        showInfoWindowIfAlways(fragment, marker, amapMarker)
    }

    /**
     * This mirrors the callout branch of loadMarkerIcon but sets the icon on the existing marker
     * instead of its options. The callback redraws only while this descriptor is still among the
     * marker's icons.
     */
    fun applyViewIcon(fragment: AMapFragment, marker: Marker, amapMarker: com.amap.api.maps.model.Marker) {
        val context = fragment.requireContext()
        var descriptor: BitmapDescriptor? = null
        descriptor = CalloutViewFactory.createInfoWindow(
            context, fragment.getMapHost(), fragment, marker, false) {
            if (descriptor in amapMarker.icons) {
                val view = CalloutViewFactory.createInfoWindow(context, fragment.getMapHost(), fragment, marker)
                amapMarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(view!!)))
            }
        }?.let { view -> BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(view)) }
        descriptor?.let { amapMarker.setIcon(it) }
    }
}
