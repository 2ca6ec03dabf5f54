/*
 * Builds Google Maps markers from model markers and keeps their icons and info-window anchors in
 * step with the model. createMarker fills in a MarkerOptions and takes the icon from one of three
 * sources: a rendered callout view, a network image loaded asynchronously, or a local file or
 * bundled drawable. It then adds the marker to the map. On the network path the options and a
 * marker ref are shared with MarkerIconCallback, whose runnables call applyIcon and then
 * updateInfoWindowAnchor, because anchors are fractions of the final icon size.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.webkit.URLUtil
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.input.BitmapUtils
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.provider.hasCallout
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.io.File
import kotlin.jvm.internal.Ref

internal fun createMarker(
    fragment: GoogleMapFragment,
    marker: com.syvonix.mop.plugins.maps.map.model.Marker,
    markerOptions: MarkerOptions? = null
): Marker {

    val context = fragment.context!!
    // shared with the asynchronous icon callback, which may run after the marker was added
    val googleMarker = Ref.ObjectRef<Marker?>()
    // Passed-in options are changed in place, and optionsRef holds that same object, so the
    // asynchronous callback edits exactly what addMarker receives.
    val markerOptions = markerOptions ?: MarkerOptions()
    val optionsRef = Ref.ObjectRef<MarkerOptions>()
    optionsRef.element = markerOptions

    // A position already set on the passed options wins; the model's coordinates are only a
    // default.
    if (markerOptions.position == null) {
        markerOptions.position(LatLng(marker.latitude, marker.longitude))
    }

    val anchor = marker.anchor
    markerOptions.apply {
        alpha(marker.alpha ?: 1f)
        rotation(marker.rotate)
        // An empty bitmap is the placeholder icon while a network image loads; the branches below
        // replace it.
        icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createEmptyBitmap()))
        zIndex(marker.zIndex ?: 0f)
        anchor?.also {
            anchor(it.x, it.y)
        }

    }

    if (!hasCallout(marker)) {
        val displayMetrics = context.resources.displayMetrics

        val markerIcon = marker.iconPath
        if (URLUtil.isNetworkUrl(markerIcon)) {
            val imageLoader = ImageLoader.get(context)
            // densityDpi is captured now so that the callback can scale the downloaded image for
            // this screen.
            imageLoader.load(markerIcon!!, MarkerIconCallback(fragment,displayMetrics.densityDpi, optionsRef, marker, googleMarker))
        } else {

            // A null or empty path, or a missing host or app config, leaves localPath null, so the
            // bundled drawable is used.
            val localPath = markerIcon?.let {
                if (it.isNotEmpty()) fragment.getMapHost()?.appConfig?.getLocalFileAbsolutePath(
                    context,
                    markerIcon
                ) else null
            }
            var bitmap =
                if (localPath != null && !localPath.isEmpty() && File(localPath).exists()) {
                    val options = BitmapFactory.Options()
                    // Files are treated as drawn at DENSITY_XXHIGH (480 dpi) and are rescaled on
                    // decode: an image 96 px wide becomes 64 px wide on a 320 dpi screen.
                    options.inDensity = DisplayMetrics.DENSITY_XXHIGH
                    options.inTargetDensity = displayMetrics.densityDpi
                    BitmapFactory.decodeFile(localPath, options)
                } else {
                    BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
                }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            }
            // No Google marker exists yet, so null is passed and the results live only in the
            // options until addMarker.
            val processBitmap = scaleIconToMarker(context, markerOptions, bitmap, marker, null)
            applyInfoWindowAnchor(context, markerOptions, processBitmap.width, processBitmap.height, marker, null)

        }

    } else {
        // The callout view becomes the icon. The lambda redraws it onto the added marker when the
        // factory calls it, and does nothing while the ref is still empty.
        val infoWindow = CalloutViewFactory.createInfoWindow(
            context,
            fragment.getMapHost(),
            fragment,
            marker,
            false,
            {
                googleMarker.element?.let {
                    CalloutViewFactory.createInfoWindow(
                        context,
                        fragment.getMapHost(),
                        fragment,
                        marker
                    )!!.let { infoWindow ->
                        it.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(infoWindow)))
                    }
                }

            }
        )
        infoWindow?.apply {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(this)))
        }
    }
    // Filling the ref here is what lets the asynchronous callback and the callout lambda reach the
    // live marker.
    googleMarker.element = fragment.googleMap.addMarker(markerOptions)?.apply {
        tag = marker
    }
    return googleMarker.element!!
}

/**
 * Turns the callout offset, given in dp, into anchor fractions of the icon, starting from the top
 * centre; customCallout wins over callout because it is read second.
 */
private fun applyInfoWindowAnchor(
    context: Context,
    markerOptions: MarkerOptions,
    width: Int,
    height: Int,
    marker: com.syvonix.mop.plugins.maps.map.model.Marker,
    googleMarker: Marker?
) {
    var anchorX = 0
    var anchorY = 0
    marker.callout?.also {
        anchorX = dpToPx(context, it.anchorX)
        anchorY = dpToPx(context, it.anchorY)
    }
    marker.customCallout?.also {
        anchorX = dpToPx(context, it.anchorX)
        anchorY = dpToPx(context, it.anchorY)
    }
    var infoWindowAnchorU = 0.5f
    var infoWindowAnchorV = 0.0f
    // Example: a 100×80 icon with offsets of 20 px and 40 px gives U = 0.7 and V = 0.5; a zero
    // dimension keeps the default for that axis.
    if (width != 0) {
        infoWindowAnchorU = 0.5f + anchorX / width.toFloat()
    }
    if (height != 0) {
        infoWindowAnchorV = 0 + anchorY / height.toFloat()
    }
    markerOptions.infoWindowAnchor(infoWindowAnchorU, infoWindowAnchorV)
    googleMarker?.setInfoWindowAnchor(infoWindowAnchorU, infoWindowAnchorV)
}

fun updateInfoWindowAnchor(
    context: Context,
    markerOptions: MarkerOptions,
    width: Int,
    height: Int,
    marker: com.syvonix.mop.plugins.maps.map.model.Marker,
    googleMarker: Marker?
) {
    applyInfoWindowAnchor(context, markerOptions, width, height, marker, googleMarker)
}

fun applyIcon(
    context: Context,
    markerOptions: MarkerOptions,
    bitmap: Bitmap,
    marker: com.syvonix.mop.plugins.maps.map.model.Marker,
    googleMarker: Marker?
): Bitmap {
    return scaleIconToMarker(context, markerOptions, bitmap, marker, googleMarker)
}

/**
 * Resizes only when the model's width and height are both positive, and makes a copy only when the
 * pixel size differs. The returned bitmap is the one that was set, so anchors computed from it
 * match the icon.
 */
private fun scaleIconToMarker(
    context: Context,
    markerOptions: MarkerOptions,
    bitmap: Bitmap,
    marker: com.syvonix.mop.plugins.maps.map.model.Marker,
    googleMarker: Marker?
): Bitmap {
    var tempBitmap = bitmap
    var bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
    if ((marker.width ?: 0f) > 0f && (marker.height ?: 0f) > 0f) {
        val targetWidth = dpToPx(context, marker.width!!)
        val targetHeight = dpToPx(context, marker.height!!)
        if (targetWidth != bitmap.width || targetHeight != bitmap.height) {
            tempBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(tempBitmap)
        }
    }
    markerOptions.icon(bitmapDescriptor)
    googleMarker?.setIcon(markerOptions.icon);
    return tempBitmap
}

/**
 * Redraws an existing marker's icon from its callout view, using the same redraw lambda as
 * createMarker; a null view keeps the current icon.
 */
fun setViewIcon(
    fragment: GoogleMapFragment,
    marker: com.syvonix.mop.plugins.maps.map.model.Marker,
    googleMarker: Marker
) {
    val context = fragment.context!!
    val infoWindow = CalloutViewFactory.createInfoWindow(
        context,
        fragment.getMapHost(),
        fragment,
        marker,
        false,
        {
            CalloutViewFactory.createInfoWindow(
                context,
                fragment.getMapHost(),
                fragment,
                marker
            )!!.let { infoWindow ->
                googleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(infoWindow)))
            }

        }
    )
    infoWindow?.let {
        googleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(it)))
    }
}
