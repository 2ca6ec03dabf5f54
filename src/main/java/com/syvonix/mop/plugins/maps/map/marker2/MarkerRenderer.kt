/*
 * Builds and updates Tencent map markers from the app's marker model. It picks each icon from, in
 * order: a rendered callout view, a network image, a local file, or a bundled default drawable.
 * createMarker and bindMarker both route through applyIcon, which writes the icon into the
 * MarkerOptions and, through a provider lambda, onto the live marker once it exists. Network icons
 * arrive asynchronously through IconLoadCallback, which posts scaling and info-window offset work
 * back to the UI thread.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.webkit.URLUtil
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.model.Marker as FinMarker
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.provider.hasCallout
import com.syvonix.mop.plugins.maps.map.tasks.TencentMapFragment
import com.syvonix.mop.plugins.maps.input.BitmapUtils
import com.syvonix.mop.plugins.maps.util.DimensionUtilsKt.dpToPx
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.Marker as TencentMarker
import java.io.File

/**
 * Re-applies tag, alpha, rotation, anchor and icon to an existing marker; the provider returns
 * tMarker directly, so any icon applyIcon sets lands on the visible marker at once.
 */
fun bindMarker(
    fragment: TencentMapFragment,
    finMarker: FinMarker,
    tMarker: TencentMarker
) {
    tMarker.tag = finMarker

    // A missing alpha means opaque, and out-of-range values are clamped, so 1.5 becomes 1.0 and
    // -0.2 becomes 0.
    tMarker.alpha = (finMarker.alpha ?: 1f).coerceIn(0f, 1f)

    tMarker.rotation = finMarker.rotate

    if (finMarker.anchor != null) {
        tMarker.setAnchor(finMarker.anchor!!.x, finMarker.anchor!!.y)
    } else {
        // The default anchor is bottom-centre, so the tip of the pin sits on the coordinate.
        tMarker.setAnchor(0.5f, 1.0f)
    }

    applyIcon(fragment, finMarker, tMarker.options) { tMarker }

    showInfoWindowIfAlways(finMarker, tMarker)
}

/**
 * Caller-supplied options may lack a position, so one is filled in from the model's latitude and
 * longitude.
 */
fun createMarker(
    fragment: TencentMapFragment,
    finMarker: FinMarker,
    options: MarkerOptions? = null
): TencentMarker {
    val marker = options ?: MarkerOptions(TencentLatLng(finMarker.latitude, finMarker.longitude))
    if (marker.position == null) {
        marker.position(TencentLatLng(finMarker.latitude, finMarker.longitude))
    }

    // An empty bitmap is the placeholder icon until applyIcon or a later asynchronous load
    // replaces it.
    marker
        .alpha((finMarker.alpha ?: 1f).coerceIn(0f, 1f))
        .rotation(finMarker.rotate)
        .icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.createEmptyBitmap()))
        .zIndex(finMarker.zIndex ?: 0f)

    if (finMarker.anchor != null) {
        marker.anchor(finMarker.anchor!!.x, finMarker.anchor!!.y)
    } else {
        marker.anchor(.5f, 1f)
    }

    // The lambda captures this variable, not its value. During the synchronous applyIcon call it
    // is still null, so only the options are updated. Callbacks that run later (network load,
    // callout redraw) see the marker assigned below and update it directly.
    var tMarker: TencentMarker? = null
    applyIcon(fragment, finMarker, marker) { tMarker }

    // addMarker reads the options after applyIcon, so an icon chosen synchronously is already in
    // place when the marker appears.
    tMarker = fragment.map.addMarker(marker)
    tMarker.tag = finMarker

    showInfoWindowIfAlways(finMarker, tMarker)

    return tMarker
}

/**
 * Re-renders the callout view as the marker icon without checking hasCallout; the fragment must be
 * attached because its context is read with !!.
 */
fun refreshIcon(fragment: TencentMapFragment, finMarker: FinMarker, tMarker: TencentMarker) {
    val context = fragment.context!!
    var descriptor: BitmapDescriptor? = null
    val bitmap = CalloutViewFactory.createInfoWindow(
        context, fragment.getMapHost(), fragment, finMarker, false,
        {
            val markerOptions = tMarker.getOptions()
            // Redraw only while the marker still shows the icon set below
            if (markerOptions.icon == descriptor) {
                val view = CalloutViewFactory.createInfoWindow(
                    context,
                    fragment.getMapHost(), fragment, finMarker
                )
                val icon = BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(view!!))
                tMarker.setIcon(icon)
            }
        }
    )

    if (bitmap != null) {
        val icon = BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(bitmap))
        // The descriptor is stored before setIcon so the callback's identity check matches this
        // icon. If another icon replaces it meanwhile, the check fails and the late redraw is
        // skipped.
        descriptor = icon
        tMarker.setIcon(icon)
    }
}

/**
 * The callout view wins when hasCallout is true and then nothing else is applied. A network URL is
 * loaded asynchronously. Anything else is treated as a local path, with the bundled drawable as
 * the fallback.
 */
private fun applyIcon(
    fragment: TencentMapFragment,
    finMarker: FinMarker,
    marker: MarkerOptions,
    markerProvider: () -> TencentMarker?
) {
    val context = fragment.context!!
    if (hasCallout(finMarker)) {
        var descriptor: BitmapDescriptor? = null
        val bitmap = CalloutViewFactory.createInfoWindow(
            context, fragment.getMapHost(), fragment, finMarker, false,
            {
                val tMarker = markerProvider()
                tMarker?.let { amarker ->
                    val markerOptions = amarker.getOptions()
                    // Redraw only while the marker still shows the icon set below
                    if (markerOptions.icon == descriptor) {
                        val bitmap1 = CalloutViewFactory.createInfoWindow(
                            context,
                            fragment.getMapHost(), fragment, finMarker
                        )
                        val icon = BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(bitmap1!!))
                        amarker.setIcon(icon)
                    }
                }
            }
        )

        if (bitmap != null) {
            val icon = BitmapDescriptorFactory.fromBitmap(BitmapUtils.fromView(bitmap))
            descriptor = icon
            marker.icon(icon)

            // On the create path the provider still returns null here, so only the options receive
            // the icon.
            markerProvider()?.setIcon(icon)
        }
        return
    }

    // The device density is captured now for IconLoadCallback, which scales downloaded images
    // against 480 dpi.
    val density = context.resources.displayMetrics.densityDpi
    val iconPath = finMarker.iconPath
    if (URLUtil.isNetworkUrl(iconPath)) {
        // The method returns with the placeholder icon and no info-window offset; both are set
        // when the callback runs.
        ImageLoader.get(context).load(iconPath!!, IconLoadCallback(fragment, density, markerProvider, marker, finMarker))
        return
    }

    // The path resolves through the host's app config; without a config or a path, file stays null
    // and the default drawable is used.
    var file: String? = null
    if (!iconPath.isNullOrEmpty()) {
        fragment.getMapHost()?.appConfig?.let {
            file = it.getLocalFileAbsolutePath(context, iconPath)
        }
    }

    // The default drawable also covers a missing file and a file that BitmapFactory cannot decode
    // (null result).
    val bitmap = (if (file.isNullOrEmpty() || !File(file).exists()) {
        BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
    } else {
        val options = BitmapFactory.Options()
        // The file is treated as 480 dpi and scaled to the device density, so a 96 px image
        // decodes to 64 px on a 320 dpi screen.
        options.inDensity = DisplayMetrics.DENSITY_XXHIGH
        options.inTargetDensity = density
        BitmapFactory.decodeFile(file, options)
    }) ?: BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)

    val tMarker = markerProvider()
    scaleBitmapIcon(context, marker, bitmap, finMarker, tMarker)

    applyInfoWindowOffset(context, marker, finMarker, tMarker)
}

/**
 * An explicit width and height apply only when both are positive; otherwise the bitmap keeps its
 * decoded size.
 */
private fun scaleBitmapIcon(
    context: Context,
    marker: MarkerOptions,
    bitmap: Bitmap,
    finMarker: FinMarker,
    tMarker: TencentMarker?
): Bitmap {

    var newBitmap = bitmap
    var icon = BitmapDescriptorFactory.fromBitmap(newBitmap)

    //图片大小
    if ((finMarker.width ?: 0f) > 0f && (finMarker.height ?: 0f) > 0f) {
        val width = dpToPx(context, finMarker.width!!)
        val height = dpToPx(context, finMarker.height!!)
        // Rescaling is skipped when the dp-converted size already matches, which avoids an extra
        // bitmap copy.
        if (width != newBitmap.width || height != newBitmap.height) {
            newBitmap =
                Bitmap.createScaledBitmap(newBitmap, width, height, true)
            icon = BitmapDescriptorFactory.fromBitmap(newBitmap)
        }
    }
    marker.icon(icon)
    if (null != tMarker) {
        tMarker.setIcon(icon)
    }

    return newBitmap
}

/**
 * customCallout is read second, so its anchors override callout's; with neither, the offset is
 * 0,0.
 */
private fun applyInfoWindowOffset(
    context: Context,
    marker: MarkerOptions,
    finMarker: FinMarker,
    tMarker: TencentMarker?
) {

    var infoWindowX = 0
    var infoWindowY = 0
    if (null != finMarker.callout) {
        infoWindowX = dpToPx(context, finMarker.callout!!.anchorX)
        infoWindowY = dpToPx(context, finMarker.callout!!.anchorY)
    }
    if (null != finMarker.customCallout) {
        infoWindowX = dpToPx(context, finMarker.customCallout!!.anchorX)
        infoWindowY = dpToPx(context, finMarker.customCallout!!.anchorY)
    }
    marker.infoWindowOffset(infoWindowX, infoWindowY)
    if (null != tMarker) {
        tMarker.setInfoWindowOffset(infoWindowX, infoWindowY)
    }
}

/**
 * This runs only when no callout is drawn as the icon. A non-null customCallout display overrides
 * callout's, so callout "ALWAYS" with customCallout "BYCLICK" shows nothing.
 */
private fun showInfoWindowIfAlways(finMarker: FinMarker, tMarker: TencentMarker) {
    if (!hasCallout(finMarker)) {
        var nativeInfoWindow = finMarker.callout?.display == "ALWAYS"

        finMarker.customCallout?.let {
            it.display?.let {
                nativeInfoWindow = it == "ALWAYS"
            }
        }

        if (nativeInfoWindow) {
            tMarker.showInfoWindow()
        }
    }
}

/**
 * Receives the network icon result and hands bitmap work to the UI thread, where the marker and
 * options are changed.
 */
class IconLoadCallback(
    private val fragment: TencentMapFragment,
    private val density: Int,
    private val markerProvider: () -> TencentMarker?,
    private val marker: MarkerOptions,
    private val finMarker: FinMarker
) : BitmapCallback {

    private inner class ScaledIconRunnable(
        private val bitmap: Bitmap,
        private val context: Context
    ) : Runnable {
        override fun run() {
            // Downloaded icons are treated as 480 dpi images
            val scale = density.toFloat() / DisplayMetrics.DENSITY_XXHIGH.toFloat()
            val width = (bitmap.width * scale).toInt()
            val height = (bitmap.height * scale).toInt()
            val scaledBmp = Bitmap.createScaledBitmap(bitmap, width, height, true)
            val tMarker = markerProvider()
            scaleBitmapIcon(context, marker, scaledBmp, finMarker, tMarker)
            applyInfoWindowOffset(context, marker, finMarker, tMarker)
        }
    }

    /**
     * Used when the download fails, so the marker gets the bundled pin instead of keeping the
     * empty placeholder.
     */
    private inner class FallbackIconRunnable(
        private val context: Context
    ) : Runnable {
        override fun run() {
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.fin_mop_plugins_map_marker)
            val tMarker = markerProvider()
            scaleBitmapIcon(context, marker, bitmap, finMarker, tMarker)
            applyInfoWindowOffset(context, marker, finMarker, tMarker)
        }
    }

    override fun onLoadSuccess(bitmap: Bitmap) {
        // Without an activity the result is dropped and the marker keeps its placeholder icon.
        fragment.activity?.let { context ->
            context.runOnUiThread(ScaledIconRunnable(bitmap, context))
        }
    }

    override fun onLoadFailure() {
        fragment.activity?.let { context ->
            context.runOnUiThread(FallbackIconRunnable(context))
        }
    }
}
