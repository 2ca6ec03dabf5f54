package com.syvonix.lib.applet.modules.barcode

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import com.google.zxing.RGBLuminanceSource
import java.util.concurrent.Executors

/**
 * Decodes a picked image off the main thread and tells [callback]: message 1004 with the
 * `Result`, or 1003 when the image can't be read or holds no code. Written from its caller.
 */
internal class ImageDecodeTask(
    private val context: Context,
    private val uri: Uri?,
    private val decoder: BarcodeDecoder,
    private val callback: Handler
) {
    fun execute() {
        executor.execute {
            val result = try {
                val bitmap = uri?.let { context.contentResolver.openInputStream(it) }
                    ?.use { BitmapFactory.decodeStream(it) }
                bitmap?.let {
                    val pixels = IntArray(it.width * it.height)
                    it.getPixels(pixels, 0, it.width, 0, 0, it.width, it.height)
                    decoder.decode(RGBLuminanceSource(it.width, it.height, pixels))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (result != null) {
                callback.obtainMessage(1004, result).sendToTarget()
            } else {
                callback.sendEmptyMessage(1003)
            }
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
    }
}
