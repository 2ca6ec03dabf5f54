/*
 * Turns a canvas size into video encoder settings that the codec's capabilities accept. Width is
 * made even and clamped, height comes from a bounded search for a supported size, and bitrate and
 * frame rate are derived and then clamped to the supported ranges.
 */
package com.syvonix.lib.applet.media.config.video

import android.media.MediaCodecInfo
import com.syvonix.lib.applet.utils.CanvasSize

class VideoConfig(private val settings: CanvasSize, private val highQuality: Int = 0) : VideoEncoder.VideoCapabilityCallback {

    override fun createConfig(capabilities: MediaCodecInfo.VideoCapabilities): VideoConfig2 {
        var width = settings.width()
        var height = settings.height()
        // An odd width is moved up to the next even value, e.g. 721 becomes 722.
        if (width % 2 == 1) width++

        width = capabilities.supportedWidths.clamp(width)
        val heightRange = capabilities.supportedHeights
        // Search for a supported height near the requested one; keep the requested height if none is found
        var count = 0
        var testHeight = height
        var add = 1
        while (true) {
            if (capabilities.isSizeSupported(width, testHeight)) {
                height = testHeight
                break
            }
            if (count > 100) {
                break
            }
            // An odd height is first made even; after that the search steps by two, turning back
            // at the nearer bound when it leaves the supported height range.
            if (testHeight % 2 == 1) {
                testHeight++
            } else {
                when {
                    testHeight > heightRange.upper -> {
                        add = -1
                        testHeight = heightRange.upper
                    }
                    testHeight < heightRange.lower -> {
                        add = 1
                        testHeight = heightRange.lower
                    }
                }
                testHeight += add * 2
            }
            count++
        }
        val bitrate = capabilities.bitrateRange.clamp(estimateBitrate(width, height))
        // Only highQuality 1 selects 30 fps; any other value requests 24.
        val frameRate = capabilities.supportedFrameRates.clamp(if (highQuality != -1 && highQuality == 1) 30 else 24)
        return VideoConfig2(width, height, bitrate, frameRate, 1)
    }

    private fun estimateBitrate(width: Int, height: Int): Int {
        return when(height) {
            240 -> 384000
            360 -> 1000000
            480 -> 2000000
            720 -> 4000000
            1080 -> 10000000
            else -> (width * 4.8 * height).toInt()
        }
    }

    companion object {

    }

}
