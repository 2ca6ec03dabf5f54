// Stands in for the scanner library's CaptureManager, which no registry serves: it runs the
// camera's decode session for the activity. The host has no camera, so a session gets no frames.
package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class CaptureManager(private val activity: Activity, private val barcodeView: DecoratedBarcodeView) {
    /** The running decode session, between start/resume and pause. */
    var captureSession: CaptureSession? = null
        private set

    fun initialize(intent: Intent?, savedInstanceState: Bundle?) {
    }

    fun start() {
        if (captureSession == null) captureSession = CaptureSession()
    }

    fun resume() = start()

    fun pause() {
        captureSession?.release()
        captureSession = null
    }

    fun destroy() = pause()

    fun onSaveInstanceState(outState: Bundle) {
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    class CaptureSession {
        var released = false
            private set

        fun release() {
            released = true
        }
    }
}
