package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.dispatch

import java.io.File

/** Given the finished file and its length in seconds. */
interface RecordStopListener {
    fun onStop(file: File, seconds: Long)
}
