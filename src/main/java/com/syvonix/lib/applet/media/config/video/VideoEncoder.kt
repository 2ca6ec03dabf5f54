package com.syvonix.lib.applet.media.config.video

import android.media.MediaCodecInfo

/** The video side of a recording; its config comes from the codec's capabilities. */
class VideoEncoder {

    interface VideoCapabilityCallback {
        fun createConfig(capabilities: MediaCodecInfo.VideoCapabilities): VideoConfig2
    }
}

/** What the AVC encoder is set up with. */
class VideoConfig2(val width: Int, val height: Int, val bitrate: Int, val frameRate: Int, val iFrameInterval: Int)
