package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch

/** Given each block of PCM the recorder reads. */
interface FrameListener {
    fun onFrame(bytes: ByteArray?)
}
