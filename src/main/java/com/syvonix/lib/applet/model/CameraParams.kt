package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.camera2.CameraDevice.CameraStatus

/**
 * A page's camera component as its JS describes it (insertCamera / updateCamera parameters).
 * Missing values take the component's defaults.
 */
data class CameraParams(
    val cameraId: String? = null,
    val webviewId: Int = 0,
    val mode: String = CameraStatus.MODE_NORMAL,
    val resolution: String? = null,
    var flash: String = "auto",
    val frameSize: String = CameraStatus.FRAME_SIZE_MEDIUM,
    val devicePosition: String? = null,
    val hide: Boolean = false,
    val position: Position = Position()
) {
    val resolutionCompat: String get() = resolution ?: CameraStatus.RESOLUTION_MEDIUM

    val devicePositionCompat: String get() = devicePosition ?: "back"

    val isScanCodeMode: Boolean get() = mode == CameraStatus.MODE_SCAN_CODE

    /** Where the component sits in the page, in dp. */
    data class Position(
        val left: Float? = null,
        val top: Float? = null,
        val width: Float? = null,
        val height: Float? = null
    )
}
