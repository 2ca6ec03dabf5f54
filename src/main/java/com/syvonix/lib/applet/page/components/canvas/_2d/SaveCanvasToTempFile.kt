/*
 * Crops a region out of a canvas bitmap, scales it to the requested output size and writes it as
 * PNG or JPEG into a new file under tempDir, then returns that file. It runs as a function of an
 * AsyncScope, which it does not read. All three bitmaps, the source included, are recycled when
 * writing ends, whether or not it succeeded.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap

import com.syvonix.lib.applet.utils.AsyncScope

import java.io.File
import java.io.FileOutputStream

import kotlin.math.min

internal class SaveCanvasToTempFile(
    private val canvasBmp: Bitmap,
    private val xInPx: Int,
    private val yInPx: Int,
    private val widthInPx: Int,
    private val heightInPx: Int,
    private val destWidthInPx: Int,
    private val destHeightInPx: Int,
    private val tempDir: File,
    private val fileType: String,
    private val isPng: IsPngFileType,
    private val qualityInt: Int
) : (AsyncScope) -> File {
    /**
     * For a 300-pixel-wide bitmap with xInPx 250 and widthInPx 100, the crop width becomes
     * min(100, 50) = 50, so the region stops at the right edge.
     */
    override fun invoke(asyncScope: AsyncScope): File {
        // Crop the requested region, clamped to the bitmap bounds
        val destCanvasBmp =
            Bitmap.createBitmap(
                canvasBmp,
                xInPx,
                yInPx,
                min(widthInPx, canvasBmp.width - xInPx),
                min(heightInPx, canvasBmp.height - yInPx),
                null,
                true
            )
        val scaledCanvasBmp =
            Bitmap.createScaledBitmap(destCanvasBmp, destWidthInPx, destHeightInPx, true)

        tempDir.mkdirs()
        // fileType is used as the extension as given, so a "jpg" request produces a file named
        // tmp_<millis>.jpg.
        val tmpFile = File(
            tempDir,
            "tmp_${System.currentTimeMillis()}.${fileType}"
        )

        // Any type other than "png" is encoded as JPEG. PNG ignores qualityInt because it is
        // lossless, so qualityInt only affects JPEG, where it runs from 0 to 100.
        val format = if (isPng()) Bitmap.CompressFormat.PNG else
            Bitmap.CompressFormat.JPEG
        try {
            FileOutputStream(tmpFile).use { out ->
                scaledCanvasBmp.compress(format, qualityInt, out)
                out.flush()
            }
        } finally {
            canvasBmp.recycle()
            destCanvasBmp.recycle()
            scaledCanvasBmp.recycle()
        }

        return tmpFile
    }
}
