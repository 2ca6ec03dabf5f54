/*
 * Runs a video compression synchronously through CompressBuilder, times it, and judges success
 * only by whether the output file exists afterwards. compressAsync runs the same call inside
 * AsyncResult and turns the float progress into an integer by scaling by 100 and rounding, e.g.
 * 0.456 becomes 46.
 */
package com.syvonix.lib.applet.media.compress

import android.content.Context
import com.syvonix.lib.applet.utils.AsyncResult
import java.io.File
import kotlin.math.roundToInt

object VideoCompressor {

    class CompressResult(
        val output: File,
        private val timeCostMillis: Long,
        val success: Boolean
    ) {
        /**
         * Uses integer division, so 2999 ms prints as 2 sec.
         */
        override fun toString(): String {
            return "CompressResult(output=${output.absolutePath}, " +
                "timeCostMills=${timeCostMillis / 1000} sec, " +
                "success=$success)"
        }
    }

    fun compress(context: Context, config: CompressConfig, progressCallback: ((Float) -> Unit)? = null): CompressResult {
        val start = System.currentTimeMillis()
        val destFile = File(config.outputPath)
        destFile.parentFile?.mkdirs()
        // The old output is deleted first so the exists check below reflects only this run.
        if (destFile.exists()) {
            destFile.delete()
        }
        CompressBuilder.create(context)
            .input(config.inputPath)
            .output(config.outputPath)
            .quality(config.quality)
            .width(config.width)
            .height(config.height)
            .bitrate(config.bitrate)
            .scale(config.resolutionScale)
            .frameRate(config.frameRate)
            .overwrite(true)
            .listener(progressCallback?.let { CompressListenerAdapter(it) })
            .compress()
        val timeCost = System.currentTimeMillis() - start
        // A failed run that still leaves a file behind counts as success.
        val success = destFile.exists()
        return CompressResult(destFile, timeCost, success)
    }

    fun compressAsync(context: Context, config: CompressConfig): AsyncResult<Unit, CompressResult> {
        return AsyncResult {
            compress(context, config) { progress ->
                it.onProgress((progress * 100).roundToInt())
            }
        }
    }
}
