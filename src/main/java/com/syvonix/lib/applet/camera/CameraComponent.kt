package com.syvonix.lib.applet.camera

import android.view.Surface
import com.syvonix.lib.applet.utils.CanvasSize

/**
 * The view a camera device shows its preview in: its size and its drawing surface.
 */
interface CameraComponent {

    fun getSize(): CanvasSize

    fun getSurface(): Surface
}
