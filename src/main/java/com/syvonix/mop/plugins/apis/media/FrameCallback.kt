/*
 * Forwards each recorded audio frame to the plugin's current AudioFrameRecorder, but only when a
 * positive frameSize was requested and the recorder has not finished.
 */
package com.syvonix.mop.plugins.apis.media

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.Recorder
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch.FrameListener

internal class FrameCallback(
    private val starter: RecordStarter,
    private val bufferSize: Long
) : FrameListener {
    override fun onFrame(bytes: ByteArray?) {
        if (starter.frameSize <= 0) return
        // 录音已结束时不再推送帧
        if (Recorder.instance.state == Recorder.State.FINISH) return

        starter.plugin.audioFrameManager.pushFrame(bytes, bufferSize, false)
    }
}
