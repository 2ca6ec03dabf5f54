package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.Recorder

/** Told of each state the recorder enters and of a failure. */
interface RecordStateListener {
    fun onStateChanged(state: Recorder.State)

    fun onError(error: String?)
}
