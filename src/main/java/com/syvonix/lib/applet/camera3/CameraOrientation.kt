package com.syvonix.lib.applet.camera3

import android.hardware.Camera
import android.view.Display
import android.view.Surface

@Suppress("DEPRECATION")
object CameraOrientation {

    /**
     * The clockwise rotation the preview of camera [id] needs so that it shows upright on [display].
     */
    @JvmStatic
    fun getPreviewOrientation(display: Display, id: Int): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(id, info)
        val degrees = when (display.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }
}
