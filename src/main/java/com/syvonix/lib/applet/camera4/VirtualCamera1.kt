/*
 * Drives one legacy android.hardware.Camera device at a time for a preview surface and reports
 * which ids face front and back. setCameraId and resume call openCamera, which applies config,
 * focus, zoom, preview target and orientation, starts the preview and begins autofocus. In
 * continuous modes that becomes a loop: autoFocusCallback posts autoFocusRunnable a second later,
 * which focuses again. closeCamera ends the loop by removing the pending runnable and drops the
 * device. The preview texture or holder must be set before the camera is opened, since openCamera
 * reads them only then.
 */
package com.syvonix.lib.applet.camera4

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.SurfaceHolder
import android.view.WindowManager
import com.syvonix.lib.applet.camera3.CameraOrientation
import com.syvonix.lib.applet.modules.log.FLog

@Suppress("DEPRECATION")
class VirtualCamera1(context: Context) : CameraIdProvider<Int> {

    private var camera: Camera? = null
    private var previewTexture: SurfaceTexture? = null
    private var previewHolder: SurfaceHolder? = null
    private var displayRotation: Int = 0
    private val display: Display =
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    /**
     * Looper.myLooper()!! means the constructor must run on a thread that has a Looper, or it
     * throws; autofocus restarts are posted to that thread.
     */
    private val handler = Handler(Looper.myLooper()!!)

    private val autoFocusCallback = object : Camera.AutoFocusCallback {
        override fun onAutoFocus(success: Boolean, camera: Camera?) {
            if (!isOpened()) {
                return
            }
            handler.postDelayed(autoFocusRunnable, 1000)
        }
    }

    private val autoFocusRunnable: Runnable = Runnable {
        if (isOpened()) {
            camera?.autoFocus(autoFocusCallback)
        }
    }

    private var configListener: OnConfigListener? = null
    private var paused = false

    interface OnConfigListener {
        fun onConfigure(parameters: Camera.Parameters)
    }

    /**
     * The listener sees the parameters before focus mode and zoom are overwritten, so those two
     * can't be set from it. Failures are logged, not thrown, and the listener is kept only if
     * every step succeeds. Shares the instance lock with closeCamera.
     */
    @Synchronized
    private fun openCamera(id: Int, configListener: OnConfigListener?) {
        try {
            camera = Camera.open(id)
            val parameters = camera?.parameters
            parameters?.let {
                configListener?.onConfigure(it)
                val focusMode = chooseFocusMode(it)
                it.focusMode = focusMode
                it.zoom = 0
            }

            camera?.parameters = parameters

            val holder = previewHolder
            if (holder != null) camera?.setPreviewDisplay(holder) else camera?.setPreviewTexture(previewTexture)
            displayRotation = CameraOrientation.getPreviewOrientation(display, id)

            camera?.setDisplayOrientation(displayRotation)
            camera?.startPreview()
            paused = false

            camera?.autoFocus(autoFocusCallback)

            // In any other mode, the focus pass just started is cancelled at once, so no repeating
            // loop follows.
            if (parameters?.focusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO &&
                parameters?.focusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            ) {
                camera?.cancelAutoFocus()
            }
            this.configListener = configListener
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w(TAG, null, t)
        }
    }

    /**
     * Takes the first focusModes entry the device supports. With supported [auto, infinity,
     * continuous-picture], continuous-video is missing, so continuous-picture is chosen. If
     * nothing matches, the device's first mode is used. An empty list throws here, which
     * openCamera's catch logs.
     */
    private fun chooseFocusMode(it: Camera.Parameters): String {
        //choose camera focus mode
        val supportedFocusModes = it.supportedFocusModes
        var focusMode = supportedFocusModes[0]
        run {
            focusModes.forEach {
                if (supportedFocusModes.contains(it)) {
                    focusMode = it
                    return@run
                }
            }
        }
        return focusMode
    }


    companion object {
        private const val TAG = "VirtualCamera1"

        private val focusModes = listOf(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_INFINITY,
            Camera.Parameters.FOCUS_MODE_FIXED
        )
    }

    /**
     * Computed once, during construction.
     */
    private val availableIds = findCameraIds()

    /**
     * The last matching index wins for each facing, and -1 means none. For cameras 0 back, 1 front
     * and 2 back, this gives back 2 and front 1.
     */
    private fun findCameraIds(): CameraIdProvider.AvailableCameraIds<Int> {
        val cameraInfo = Camera.CameraInfo()
        val cameraCount = Camera.getNumberOfCameras()
        var frontId = -1
        var backId = -1

        for (i in 0 until cameraCount) {
            Camera.getCameraInfo(i, cameraInfo)
            when (cameraInfo.facing) {
                Camera.CameraInfo.CAMERA_FACING_BACK -> backId = i
                Camera.CameraInfo.CAMERA_FACING_FRONT -> frontId = i
                else -> if (frontId >= 0 && backId >= 0) {
                    break
                }
            }
        }

        return CameraIdProvider.AvailableCameraIds(frontId, backId)
    }

    @Synchronized
    private fun closeCamera() {
        try {
            handler.removeCallbacks(autoFocusRunnable)
            camera?.stopPreview()
            camera?.release()
        } catch (t: Throwable) {
            FLog.d(TAG, "drawFrame e.message=${t.message}")
            t.printStackTrace()
        } finally {
            camera = null
        }
    }

    private var cameraId: Int = -1

    /**
     * Clamps to maxZoom: with max 30, a request of 50 becomes 30, and nothing happens if that is
     * already the zoom. Smooth zoom stops and restarts the preview around the zoom, swallowing
     * each step's failure.
     */
    fun setZoom(newVal: Int) {
        val camera = camera
        if (camera != null) {
            try {
                camera.parameters.let { p ->
                    val current = p.zoom
                    var value = newVal.coerceAtMost(p.maxZoom)
                    if (current == value) {
                        return@let
                    }
                    if (p.isSmoothZoomSupported) {
                        try {
                            camera.stopPreview()
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                        try {
                            camera.startSmoothZoom(value)
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                        try {
                            camera.startPreview()
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }
                    } else if (p.isZoomSupported) {
                        p.zoom = value
                        camera.parameters = p
                    }
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    fun isOpened() = camera != null

    /** The open device, for its users that take its frames or record from it. */
    fun getCamera(): Camera? = camera

    /**
     * pause and resume reopen with the stored id and listener, but resume reopens even if not
     * paused.
     */
    fun pause() {
        if (isOpened()) {
            closeCamera()
        }
        paused = true
    }

    fun resume() {
        openCamera(getCurrentId(), configListener)
        paused = false
    }

    fun release() {
        closeCamera()
        cameraId = -1
        configListener = null
    }

    fun isPaused() = paused

    override fun getAvailableIds() = availableIds

    override fun getCurrentId() = cameraId

    fun setCameraId(id: Int, p: Any?) {
        // Any other type throws IllegalStateException and leaves the id and the camera untouched.
        if (p != null && p !is OnConfigListener) {
            error("Only accept OnConfigListener as config parameter")
        }
        cameraId = id
        if (isOpened()) {
            closeCamera()
        }
        // A null p opens without a listener, and on success the stored listener becomes null.
        openCamera(id, p as? OnConfigListener)
    }

    /**
     * "on", "off" and "torch" map directly, and any other string means auto. An unsupported mode,
     * or a device with no flash list, leaves flash unchanged. The preview still restarts, and
     * camera exceptions reach the caller.
     */
    fun setFlashMode(flashMode: String) {
        camera?.let { camera ->
            camera.stopPreview()
            val parameters = camera.parameters
            val newMode = when (flashMode) {
                "on" -> Camera.Parameters.FLASH_MODE_ON
                "off" -> Camera.Parameters.FLASH_MODE_OFF
                "torch" -> Camera.Parameters.FLASH_MODE_TORCH
                else -> Camera.Parameters.FLASH_MODE_AUTO
            }
            val supportedFlashModes = parameters.supportedFlashModes
            if (supportedFlashModes?.contains(newMode) == true) {
                parameters.flashMode = newMode
                camera.parameters = parameters
            }
            camera.startPreview()
        }
    }

    fun setPreviewTexture(texture: SurfaceTexture) {
        previewTexture = texture
    }

    /** Like [setPreviewTexture], for a view's surface; it wins over the texture. */
    fun setPreviewDisplay(holder: SurfaceHolder) {
        previewHolder = holder
    }
}
