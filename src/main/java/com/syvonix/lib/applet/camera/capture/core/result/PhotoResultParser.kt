package com.syvonix.lib.applet.camera.capture.core.result

import android.content.Intent
import com.syvonix.lib.applet.camera.capture.core.CameraCaptureBuilder
import java.io.File

object PhotoResultParser {
    /**
     * The file a camera app's answer stands for: the file it names, else the one it was asked to
     * write (its answer then names none); null when no such file was written.
     */
    fun getPhoto(data: Intent?): File? {
        val named = data?.data?.takeIf { it.scheme == "file" }?.path?.let { File(it) }
        return (named ?: CameraCaptureBuilder.lastOutput)?.takeIf { it.isFile && it.length() > 0 }
    }
}
