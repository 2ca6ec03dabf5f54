// Stands in for the scanner library (zxing-android-embedded style) that the SDK carries under this
// package and no registry serves: its decoder. Written from its callers, on zxing core.
package com.syvonix.lib.applet.modules.barcode

import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer

/** Decodes one frame; null when it holds no code. */
class BarcodeDecoder(private val reader: MultiFormatReader) {
    /** The result points the reader reported while decoding the last frame. */
    val possibleResultPoints = mutableListOf<ResultPoint>()

    fun decode(source: LuminanceSource): Result? {
        possibleResultPoints.clear()
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: Exception) {
            null
        } finally {
            reader.reset()
        }
    }
}

/** Makes decoders with the given hints. */
class DecoderFactory {
    fun createDecoder(hints: Map<com.google.zxing.DecodeHintType, Any>): BarcodeDecoder =
        BarcodeDecoder(MultiFormatReader().apply { setHints(hints) })
}

/** Hands the points the reader finds to the decoder that asked for them. */
class ResultPointCollector : com.google.zxing.ResultPointCallback {
    var decoder: BarcodeDecoder? = null

    override fun foundPossibleResultPoint(point: ResultPoint) {
        decoder?.possibleResultPoints?.add(point)
    }
}
