package com.syvonix.lib.applet.camera.recorder

import android.media.MediaFormat

/** Holds a recording's muxer back until both encoders (audio and video) have added their track, then starts it once. */
class RecordSessionLock {

    private var tracks = 0
    private var started = false

    @Synchronized
    fun reset() {
        tracks = 0
        started = false
    }

    @Synchronized
    fun addTrack(muxer: Mp4Muxer, format: MediaFormat): Int {
        val track = muxer.addTrack(format)
        if (++tracks == 2) {
            muxer.start()
            started = true
        }
        return track
    }

    @Synchronized
    fun isStarted(): Boolean = started
}
