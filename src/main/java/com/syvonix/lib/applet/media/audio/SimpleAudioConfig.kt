/*
 * Builds the audio encoder settings from an optional JSON object, taking the bitrate from its
 * "data" object (64000 otherwise) and fitting it into the codec's supported range.
 */
package com.syvonix.lib.applet.media.audio

import android.media.MediaCodecInfo
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class SimpleAudioConfig(private val config: JSONObject?) : AudioEncoder.AudioCapabilityCallback {

    override fun createConfig(capabilities: MediaCodecInfo.AudioCapabilities): AudioConfig {
        var bitrate = 64000
        config?.optJSONObject("data")?.let {
            bitrate = it.optInt("audioBitrate", 64000)
        }
        val bitrateRange = capabilities.bitrateRange
        // Clamping keeps the request valid, e.g. 320000 against an upper bound of 256000 gives
        // 256000.
        bitrate = bitrateRange.clamp(bitrate)
        FLog.d("SimpleAudioConfig", "onConfig:bitrateRange:$bitrateRange,bitrate:$bitrate")
        return AudioConfig(1, 44100, 1, bitrate)
    }

    companion object
}
