package com.syvonix.lib.applet.media.compress

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.utils.CommonFileUtils

/**
 * What a video compression makes: [outputPath] from [inputPath], [width] x [height] (0: the
 * source's size times [resolutionScale]), at [bitrate] bits/s (0: the source's bit rate times [quality]),
 * at most [frameRate] frames a second (0: the source's).
 */
class CompressConfig(
    val inputPath: String,
    val outputPath: String,
    val quality: Float,
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val resolutionScale: Float = 1f,
    val frameRate: Int = 0
) {
    /** A compression of [inputPath] set step by step (the video API's qualities and settings). */
    class Builder(private val inputPath: String) {
        private var outputPath = ""
        private var scale = 1f
        private var bitrate = 0
        private var frameRate = 0

        fun setResolutionScale(scale: Float) = apply { this.scale = scale }

        fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }

        fun setFrameRate(frameRate: Int) = apply { this.frameRate = frameRate }

        fun setOutputPath(path: String) = apply { outputPath = path }

        fun build() = CompressConfig(inputPath, outputPath, 1f, 0, 0, bitrate, scale, frameRate)
    }

    companion object {
        fun builder(inputPath: String) = Builder(inputPath)

        fun qualityBuilder(inputPath: String) = Builder(inputPath)

        /** The source's size at half its bit rate. */
        fun create(inputPath: String, outputPath: String) = CompressConfig(inputPath, outputPath, 0.5f, 0, 0, 0)

        /** The same for a chosen item: its file on the device, else its address. */
        fun create(context: Context, input: Uri, outputPath: String) =
            create(CommonFileUtils.getPath(context, input) ?: input.toString(), outputPath)
    }
}
