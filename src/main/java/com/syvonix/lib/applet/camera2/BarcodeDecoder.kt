/*
 * Decodes barcodes and QR codes from ARGB pixel arrays with one ZXing MultiFormatReader whose
 * hints are set once in init. The barcode flag adds eleven one-dimensional formats, the qrCode
 * flag adds QR_CODE, and text is read as UTF-8. Each decode call tries the image as given, then
 * its inverted luminance.
 */
package com.syvonix.lib.applet.camera2

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

class BarcodeDecoder(barcode: Boolean = true, qrCode: Boolean = true) {

    private val reader = MultiFormatReader()

    init {
        val formats = mutableListOf<BarcodeFormat>()
        if (barcode) {
            formats.addAll(
                arrayListOf<BarcodeFormat>().apply {
                    add(BarcodeFormat.UPC_A)
                    add(BarcodeFormat.UPC_E)
                    add(BarcodeFormat.EAN_13)
                    add(BarcodeFormat.EAN_8)
                    add(BarcodeFormat.RSS_14)
                    add(BarcodeFormat.RSS_EXPANDED)
                    add(BarcodeFormat.CODE_39)
                    add(BarcodeFormat.CODE_93)
                    add(BarcodeFormat.CODE_128)
                    add(BarcodeFormat.ITF)
                    add(BarcodeFormat.CODABAR)
                }
            )
        }
        if (qrCode) {
            formats.add(BarcodeFormat.QR_CODE)
        }
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to formats,
            DecodeHintType.CHARACTER_SET to Charsets.UTF_8
        )
        reader.setHints(hints)
    }

    /**
     * Returns the first non-null result, or null when both passes fail; runCatching turns any
     * exception thrown by decodeWithState into null. argb must hold width * height pixels. The
     * reader is reset after each pass, so state from one decodeWithState call is not reused by the
     * next pass or the next call.
     */
    fun decode(width: Int, height: Int, argb: IntArray): Result? {
        return RGBLuminanceSource(width, height, argb).run {
            val binaryBitmap = BinaryBitmap(HybridBinarizer(this))
            runCatching {
                reader.decodeWithState(binaryBitmap)
            }.getOrNull().also {
                reader.reset()
            } ?: runCatching {
                // 识别失败时再尝试反色图像
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(invert())))
            }.getOrNull().also {
                reader.reset()
            }
        }
    }

}
