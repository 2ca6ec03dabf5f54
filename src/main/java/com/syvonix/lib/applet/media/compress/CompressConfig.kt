package com.syvonix.lib.applet.media.compress

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.utils.FileUtils2

/**
 * What a video compression makes: [outputPath] from [inputPath], [width] x [height] (0: the
 * source's size), at [bitrate] bits/s (0: the source's bit rate times [quality]).
 */
class CompressConfig(
    val inputPath: String,
    val outputPath: String,
    val quality: Float,
    val width: Int,
    val height: Int,
    val bitrate: Int
) {
    companion object {
        /** The source's size at half its bit rate. */
        fun create(inputPath: String, outputPath: String) = CompressConfig(inputPath, outputPath, 0.5f, 0, 0, 0)

        /** The same for a chosen item: its file on the device, else its address. */
        fun create(context: Context, input: Uri, outputPath: String) =
            create(FileUtils2.getPath(context, input) ?: input.toString(), outputPath)
    }
}
