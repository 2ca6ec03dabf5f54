package com.syvonix.lib.applet.media.audio

import android.media.MediaCodecInfo

/** The audio side of a recording; its config comes from the codec's capabilities. */
class AudioEncoder {

    interface AudioCapabilityCallback {
        fun createConfig(capabilities: MediaCodecInfo.AudioCapabilities): AudioConfig
    }
}

/** What the AAC encoder is set up with. */
class AudioConfig(val channelCount: Int, val sampleRate: Int, val channelConfig: Int, val bitrate: Int)
