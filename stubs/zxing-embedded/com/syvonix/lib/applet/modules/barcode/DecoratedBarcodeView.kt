// Stands in for the scanner library's camera views (DecoratedBarcodeView and its BarcodeView),
// which no registry serves. The host has no camera: the preview shows nothing and gives no frames;
// the view keeps the zoom and torch state its callers set.
package com.syvonix.lib.applet.modules.barcode

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class DecoratedBarcodeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    val barcodeView = BarcodeView(context).also { addView(it) }

    val decoderFactory: DecoderFactory
        get() = barcodeView.decoderFactory

    fun setTorchOn() {
        barcodeView.torch = true
    }

    fun setTorchOff() {
        barcodeView.torch = false
    }
}

class BarcodeView(context: Context) : FrameLayout(context) {
    var decoderFactory = DecoderFactory()
    var torch = false
    var zoom = 1.0
        private set
    private var gestureZoom = 1.0

    /** Pinch zoom: [factor] applies to the zoom the gesture began at. */
    fun zoom(factor: Double, begin: Boolean) {
        if (begin) gestureZoom = zoom
        zoom = (gestureZoom * factor).coerceIn(1.0, MAX_ZOOM)
    }

    /** Double tap: zooms in, or back out when zoomed. */
    fun toggleZoom() {
        zoom = if (zoom > 1.0) 1.0 else MAX_ZOOM / 2
    }

    companion object {
        private const val MAX_ZOOM = 8.0
    }
}
