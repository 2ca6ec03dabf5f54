package com.syvonix.lib.applet.media.camera.capture.result

import android.content.Intent
import com.syvonix.lib.applet.media.camera.capture.EasyCameraLauncher
import java.io.File

object CameraResultParser {
    /**
     * The file a camera app's answer stands for: the file it names, else the one it was asked to
     * write (its answer then names none); null when no such file was written.
     */
    fun parse(data: Intent?): File? {
        val named = data?.data?.takeIf { it.scheme == "file" }?.path?.let { File(it) }
        return (named ?: EasyCameraLauncher.lastOutput)?.takeIf { it.isFile && it.length() > 0 }
    }
}
