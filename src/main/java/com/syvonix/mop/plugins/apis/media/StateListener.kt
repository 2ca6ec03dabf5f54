/*
 * Mirrors recorder state changes into the host's recording-usage tracking and flushes the frame
 * recorder when recording finishes.
 */
package com.syvonix.mop.plugins.apis.media

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.Recorder
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch.RecordStateListener
import jsonbuilder.JsonPayload

internal class StateListener(
    private val starter: RecordStarter,
    private val bufferSize: Long
) : RecordStateListener {
    override fun onStateChanged(state: Recorder.State) {
        starter.plugin.run {
            if (host is AppHost) {
                // RECORDING marks the usage active; every other state, including PAUSE, releases
                // it.
                if (state == Recorder.State.RECORDING) {
                    host.notifyUsingRecord(usingId)
                } else {
                    host.cancelUsing(usingId, true)
                }
            }
            if (state == Recorder.State.FINISH) {
                // FINISH pushes a null frame with the flag set to true, unlike the per-frame
                // pushes from FrameCallback.
                this.audioFrameManager.pushFrame(null, bufferSize, true)
            }
        }
    }

    /**
     * Releases the host usage and reports the error with errCode 10001.
     */
    override fun onError(error: String?) {
        starter.plugin.run {
            if (host is AppHost) {
                host.cancelUsing(this.usingId, true)
            }
            sendRecorderEvent("onError", JsonPayload().apply {
                "errCode" to 10001
                "errMsg" to error
            })
        }
    }
}
