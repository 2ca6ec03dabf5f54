/*
 * Builds Baidu map markers and their callout info windows from model markers, and refreshes them
 * later. createMarker fills MarkerOptions with position, alpha, rotation, a placeholder icon and
 * z-index. It then picks the icon: a network image loaded asynchronously, a local file, the
 * bundled marker drawable, or, when hasCallout is true, a bitmap of the callout view.
 * applyScaledIcon sizes a bitmap to the model's width and height and also pushes it onto a marker
 * that is already on the map. CalloutViewFactory views can ask to re-render through a callback,
 * which replaces the icon or info window only while the one created here is still shown.
 */
@file:JvmName("MarkerUtils")

package com.syvonix.mop.plugins.maps.map.marker2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.DisplayMetrics
import android.webkit.URLUtil
import android.widget.FrameLayout
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.model.LatLng
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.input.BitmapUtils
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.event.PageSubscribeMapEventNotifier
import com.syvonix.mop.plugins.maps.map.model.Marker as ModelMarker
import com.syvonix.mop.plugins.maps.map.provider.MapProvider
import com.syvonix.mop.plugins.maps.map.provider.getMarkerId
import com.syvonix.mop.plugins.maps.map.provider.hasCallout
import com.syvonix.mop.plugins.maps.map.provider.invertAngle
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import java.io.File

/**
 * The network branch returns while the image is still loading. If the load callback runs before
 * addOverlay, mkr is still null and the icon only reaches markerOptions, which addOverlay then
 * uses. If it runs later, the captured mkr is set and the marker's icon is replaced directly.
 */
fun createMarker(fragment: BaiduMapFragment, modelMarker: ModelMarker, initialOptions: MarkerOptions? = null): com.baidu.mapapi.map.Marker? {
    val context = fragment.requireContext()
    var mkr: com.baidu.mapapi.map.Marker? = null
    val markerOptions = initialOptions ?: MarkerOptions()
    // A position already present in initialOptions is kept rather than overwritten by the model's
    // coordinates.
    if (markerOptions.position == null) {
        markerOptions.position(LatLng(modelMarker.latitude, modelMarker.longitude))
    }
    markerOptions
        .alpha(modelMarker.alpha ?: 1f)
        .rotate(invertAngle(modelMarker.rotate))
        .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createEmptyBitmap()))
        .zIndex(modelMarker.zIndex?.toInt() ?: 0)

    modelMarker.anchor?.let { markerOptions.anchor(it.x, it.y) }

    val hasCallout = hasCallout(modelMarker)

    var overlay: Overlay?
    if (!hasCallout) {
        val resources = context.resources
        val densityDpi = resources.displayMetrics.densityDpi

        val path = modelMarker.iconPath
        if (URLUtil.isNetworkUrl(path)) {
            val imageLoader = ImageLoader.get(context)

            imageLoader.load(path!!, object : BitmapCallback {
                override fun onLoadSuccess(originBitmap: Bitmap) {
                    val activity = fragment.activity
                    if (activity != null) {
                        activity.runOnUiThread {
                            // Downloaded icons are treated as 480 dpi and scaled to the screen density
                            val scaleFactor = densityDpi.toFloat() / DisplayMetrics.DENSITY_XXHIGH
                            val scaledWidth = (originBitmap.width * scaleFactor).toInt()
                            val scaledHeight = (originBitmap.height * scaleFactor).toInt()
                            val bitmap = Bitmap.createScaledBitmap(originBitmap, scaledWidth, scaledHeight, true)
                            applyScaledIcon(activity, markerOptions, bitmap, modelMarker, mkr)
                        }
                    }
                }

                override fun onLoadFailure() {
                    val activity = fragment.activity
                    if (activity != null) {
                        activity.runOnUiThread {
                            val bitmap =
                                BitmapFactory.decodeResource(activity.resources, R.drawable.fin_mop_plugins_map_marker)
                            applyScaledIcon(activity, markerOptions, bitmap, modelMarker, mkr)
                        }
                    }
                }
            })

        } else {
            val appConfig = fragment.getMapHost()?.appConfig
            val abs = if (!path.isNullOrEmpty() && appConfig != null) {
                appConfig.getLocalFileAbsolutePath(context, path)
            } else null
            val bitmap = if (!abs.isNullOrEmpty() && File(abs).exists()) {
                val options = BitmapFactory.Options()
                // Setting inDensity and inTargetDensity makes BitmapFactory scale the local file
                // the same way the network branch scales downloads.
                options.inDensity = DisplayMetrics.DENSITY_XXHIGH
                options.inTargetDensity = densityDpi
                BitmapFactory.decodeFile(abs, options)
            } else {
                BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            }
            (bitmap ?: BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker))
                .let {
                    // The marker is not on the map yet, so null is passed and only the options
                    // receive the icon.
                    applyScaledIcon(context, markerOptions, it, modelMarker, null)
                }
        }
    } else {
        var bitmapDescriptor: BitmapDescriptor? = null
        val view = CalloutViewFactory.createInfoWindow(context, fragment.getMapHost(), fragment, modelMarker, false, {
            // Re-render only while the marker still shows the icon created here
            val marker = mkr
            if (marker != null && marker.icon == bitmapDescriptor) {
                val view = CalloutViewFactory.createInfoWindow(context, fragment.getMapHost(), fragment, modelMarker)!!
                marker.icon = BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(view))
            }
        })

        // A null view leaves the empty placeholder icon in place. In that case bitmapDescriptor
        // stays null and the re-render guard never matches.
        if (view != null) {
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(view))
            markerOptions.icon(bitmapDescriptor)
        }
    }
    // The cast relies on addOverlay returning a Marker when it is given MarkerOptions.
    overlay = fragment.baiduMap.addOverlay(markerOptions)
    mkr = overlay as com.baidu.mapapi.map.Marker
    mkr.extraInfo = Bundle().apply {
        // The model marker travels with the overlay in its extra info under the key "marker".
        putParcelable("marker", modelMarker)
    }
    if (!hasCallout) {
        var show = false
        // customCallout is read second, so its display value overrides callout's. The window is
        // shown only for "ALWAYS", and never here when hasCallout is true, because then the
        // callout is already drawn as the icon.
        modelMarker.callout?.display?.let { show = it == "ALWAYS" }
        modelMarker.customCallout?.display?.let { show = it == "ALWAYS" }
        if (show) {
            showCallout(fragment, fragment.mapParams.mapId, modelMarker, mkr)
        }
    }
    return mkr
}

/**
 * Scaling happens only when both width and height are positive. When the converted pixel size
 * already equals the bitmap's size, the original bitmap is used as is. With a null mkr, only the
 * options are updated.
 */
private fun applyScaledIcon(
    context: Context,
    options: MarkerOptions,
    bitmap: Bitmap,
    marker: ModelMarker,
    mkr: com.baidu.mapapi.map.Marker?
) {
    var descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
    if ((marker.width ?: 0f) > 0f && (marker.height ?: 0f) > 0f) {
        val width = dpToPx(context, marker.width!!)
        val height = dpToPx(context, marker.height!!)
        if (width != bitmap.width || height != bitmap.height) {
            descriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true))
        }
    }
    options.icon(descriptor)
    mkr?.icon = options.icon
}

/**
 * Redraws the callout-style icon of a marker already on the map, using the same guard as
 * createMarker. The callback changes the icon only while the marker still shows the descriptor set
 * here. If no view is returned, the current icon is left unchanged.
 */
fun refreshMarkerIcon(
    fragment: BaiduMapFragment,
    modelMarker: ModelMarker,
    marker: com.baidu.mapapi.map.Marker
) {
    val context = fragment.requireContext()
    var bitmapDescriptor: BitmapDescriptor? = null
    val view = CalloutViewFactory.createInfoWindow(context, fragment.getMapHost(), fragment, modelMarker, false, {
        if (marker.icon == bitmapDescriptor) {
            val view = CalloutViewFactory.createInfoWindow(context, fragment.getMapHost(), fragment, modelMarker)!!
            marker.icon = BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(view))
        }
    })

    if (view != null) {
        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(view))
        marker.icon = bitmapDescriptor
    }

}

fun showCallout(fragment: BaiduMapFragment, mapId: String, modelMarker: ModelMarker, marker: com.baidu.mapapi.map.Marker) {
    // With no title, callout or customCallout, nothing is shown and no info window is created.
    if (modelMarker.title == null && modelMarker.customCallout == null && modelMarker.callout == null) {
        return
    }
    val context = fragment.requireContext()
    var anchorY = 0
    // Both anchorY values are converted from dp to pixels. A customCallout value replaces a
    // callout value, and the default is 0.
    anchorY = modelMarker.callout?.anchorY?.let { dpToPx(context, it) } ?: anchorY
    anchorY = modelMarker.customCallout?.anchorY?.let { dpToPx(context, it) } ?: anchorY
    val bitmap = marker.icon.bitmap
    val iconHeight = bitmap.height
    // This is the part of the icon that lies below the marker's anchor. For example, a 100 px icon
    // with anchorY 0.5 gives 50, so the offset is -100 + anchorY + 50. With anchorY 1 it gives 0,
    // so the offset is -100 + anchorY.
    val iconFactorHeight = ((1 - marker.anchorY) * iconHeight).toInt()

    var infoWindow: InfoWindow? = null
    val infoWindowClickListener: InfoWindow.OnInfoWindowClickListener =
        InfoWindow.OnInfoWindowClickListener {
            PageSubscribeMapEventNotifier.notifyCalloutTap(
                fragment.getMapHost(),
                mapId,
                getMarkerId(MapProvider.BAIDU, marker)
            )
        }

    var bitmapDescriptor: BitmapDescriptor? = null

    bitmapDescriptor = BitmapDescriptorFactory.fromView(
        CalloutViewFactory.createInfoWindow(
            context,
            fragment.getMapHost(),
            fragment,
            modelMarker,
            true
        ) {
            // Re-render only while the info window created below is still shown
            val shownInfoWindow = marker.infoWindow
            if (shownInfoWindow != null && shownInfoWindow == infoWindow) {
                var descriptor: BitmapDescriptor? = null

                descriptor = BitmapDescriptorFactory.fromView(
                    CalloutViewFactory.createInfoWindow(context, fragment.getMapHost(), fragment, modelMarker)
                )
                if (descriptor != null) {
                    shownInfoWindow.setBitmapDescriptor(descriptor)
                }
            }
        }
    )


    // When a customCallout yields no descriptor, an empty 1×1 FrameLayout stands in. That keeps an
    // info window, with its click listener, on the marker.
    if (modelMarker.customCallout != null && bitmapDescriptor == null) {
        val view = FrameLayout(context)
        view.minimumWidth = 1
        view.minimumHeight = 1
        bitmapDescriptor = BitmapDescriptorFactory.fromView(view)
    }
    bitmapDescriptor?.let { descriptor ->
        infoWindow =
            InfoWindow(
                descriptor,
                LatLng(modelMarker.latitude, modelMarker.longitude),
                -iconHeight + anchorY + iconFactorHeight,
                infoWindowClickListener
            )
        // infoWindow is assigned before it is shown, so the re-render guard in the callback can
        // compare the marker's current window against it.
        marker.showInfoWindow(infoWindow)
    }
}
