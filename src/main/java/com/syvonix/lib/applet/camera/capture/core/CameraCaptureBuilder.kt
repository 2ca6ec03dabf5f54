package com.syvonix.lib.applet.camera.capture.core

import android.app.Activity
import android.provider.MediaStore
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.utils.CommonFileUtils
import java.io.File

/**
 * Takes a photo or a video with the device's camera app into a new file of the save folder; the
 * result comes back to the call (else to the activity) under its request code, and
 * [result.PhotoResultParser] gives the file. The camera app takes one kind per request: "VIDEO"
 * records (up to the longest duration), "IMAGE" and "ALL" take a photo.
 */
class CameraCaptureBuilder(private val activity: Activity) {
    private var mediaType = "IMAGE"
    private var maxDuration = 0
    private var frontCamera = false
    private var savePath: String? = null

    fun setMediaType(type: String) {
        mediaType = type
    }

    /** The longest video, in milliseconds. */
    fun setMaxDuration(millis: Int) {
        maxDuration = millis
    }

    fun setFrontCamera(front: Boolean) {
        frontCamera = front
    }

    fun setSavePath(path: String) {
        savePath = path
    }

    fun start(appId: String, requestCode: Int, callback: ICallback? = null) {
        val video = mediaType == "VIDEO"
        val dir = File(savePath ?: activity.cacheDir.absolutePath).apply { mkdirs() }
        val output = File(dir, "${appId}_${System.currentTimeMillis()}" + if (video) ".mp4" else ".jpg")
        lastOutput = output
        val intent = Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, CommonFileUtils.getUriForFile(activity, output))
            .putExtra(EXTRA_CAMERA_FACING, if (frontCamera) 1 else 0)
        if (video && maxDuration > 0) intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration / 1000)
        if (callback != null) callback.startActivityForResult(intent, requestCode) else activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        /** The camera app's extra for the lens to start with (1: front). */
        private const val EXTRA_CAMERA_FACING = "android.intent.extras.CAMERA_FACING"

        /** The file the camera app was last asked to write. */
        internal var lastOutput: File? = null
    }
}
