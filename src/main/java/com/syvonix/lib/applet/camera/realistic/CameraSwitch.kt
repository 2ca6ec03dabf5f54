package com.syvonix.lib.applet.camera.realistic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.SparseArray
import android.view.SurfaceView
import com.syvonix.lib.applet.camera.CameraComponent
import com.syvonix.lib.applet.camera.recorder.RecordSession
import com.syvonix.lib.applet.camera2.CameraDevice
import com.syvonix.lib.applet.camera2.CameraDevice.CameraStatus
import com.syvonix.lib.applet.camera2.DefaultDecoderHolder
import com.syvonix.lib.applet.camera4.CameraIdProvider
import com.syvonix.lib.applet.camera4.VirtualCamera1
import com.syvonix.lib.applet.media.audio.SimpleAudioConfig
import com.syvonix.lib.applet.media.config.video.VideoConfig
import com.syvonix.lib.applet.media.config.video.VideoEncoder
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.CanvasSize
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The page camera's device (Camera1, through [VirtualCamera1]): opens a front or back camera into its component's view,
 * applies the status (flash, zoom), hands preview frames to their listeners and, in scan mode,
 * to the barcode decoder; records video into a file and captures the current frame as a bitmap.
 */
@Suppress("DEPRECATION")
class CameraSwitch(private val context: Context, private val component: CameraComponent) : CameraDevice<Int> {

    private val tags = SparseArray<Any?>()
    private val device = VirtualCamera1(context).apply {
        if (component is SurfaceView) setPreviewDisplay(component.holder) else setPreviewTexture(SurfaceTexture(0))
    }
    private val camera: Camera? get() = device.getCamera()
    private var cameraId = -1
    private var status = CameraStatus()
    private var maxZoom = 0
    private var statusCallback: CameraDevice.StatusCallback? = null
    private var started = false
    private var paused = false
    private var session: RecordSession? = null
    private var frame: ByteArray? = null
    private var frameWidth = 0
    private var frameHeight = 0
    private val previewCallbacks = CopyOnWriteArrayList<CameraDevice.PreviewCallback>()
    private val scanCallbacks = CopyOnWriteArrayList<CameraDevice.ScanCallback>()
    private val decoder by lazy(DefaultDecoderHolder)
    private val ids: CameraIdProvider.AvailableCameraIds<Int> = device.getAvailableIds()

    fun setTag(key: Int, value: Any?) {
        tags.put(key, value)
    }

    fun getTag(key: Int): Any? = tags.get(key)

    /** The back and the front camera's ids (-1 when there is none). */
    fun getCameraIds(): Pair<Int, Int> = Pair(ids.facingBack, ids.facingFront)

    fun switchCamera(id: Int) {
        if (id == cameraId && camera != null) {
            return
        }
        cameraId = id
        if (started) {
            start()
        }
    }

    fun open(id: Int, status: CameraStatus, callback: CameraDevice.StatusCallback) {
        cameraId = id
        this.status = status
        statusCallback = callback
        start()
    }

    override fun isSupported(): Boolean = status.isScanMode()

    /** True while a recording runs. */
    override fun isAvailable(): Boolean = session != null

    override fun isStarted(): Boolean = started

    override fun isPaused(): Boolean = paused

    override fun start() {
        close()
        if (cameraId < 0) {
            FLog.w(TAG, "no camera to open")
            return
        }
        device.setCameraId(cameraId, object : VirtualCamera1.OnConfigListener {
            override fun onConfigure(parameters: Camera.Parameters) {
                maxZoom = if (parameters.isZoomSupported) parameters.maxZoom else 0
                status.setMaxZoom(maxZoom)
            }
        })
        val camera = camera
        if (camera == null) {
            FLog.w(TAG, "open camera $cameraId failed")
            return
        }
        device.setFlashMode(status.getFlashMode())
        camera.setPreviewCallback { data, _ -> onFrame(data) }
        started = true
        paused = false
        statusCallback?.onStatusChanged(status)
    }

    private fun onFrame(data: ByteArray?) {
        val camera = camera ?: return
        data ?: return
        val size = camera.parameters.previewSize
        frame = data
        frameWidth = size.width
        frameHeight = size.height
        if (session != null) VideoEncoder.offerFrame(data, size.width, size.height)
        previewCallbacks.forEach { it.onPreviewFrame(this, data, size.width, size.height) }
        if (status.isScanMode() && scanCallbacks.isNotEmpty()) {
            decoder.decode(size.width, size.height, nv21ToArgb(data, size.width, size.height))?.let { result ->
                scanCallbacks.forEach { it.onScanResult(result) }
            }
        }
    }

    private fun close() {
        stopRecorder(null)
        try {
            camera?.setPreviewCallback(null)
        } catch (t: Throwable) {
            FLog.w(TAG, "close camera failed", t)
        }
        device.release()
    }

    override fun pause() {
        close()
        paused = true
    }

    override fun resume() {
        if (started) {
            start()
        }
        paused = false
    }

    override fun stop() {
        close()
        started = false
        previewCallbacks.clear()
        scanCallbacks.clear()
    }

    override fun getStatus(): CameraStatus = status

    override fun getPreviewRange(): CameraIdProvider.AvailableCameraIds<Int> = ids

    override fun getCameraId(): Int = cameraId

    /**
     * Starts recording the preview frames (with the microphone) into [file] through a [RecordSession]: the audio
     * bit rate from [meta] (`data.audioBitrate`), the video at the preview's size. The encoders are set up while
     * the session is made, so it starts at once; an encoder that could not be had leaves its track out, and the
     * session drops such a recording when it stops.
     */
    override fun saveWithMeta(file: File, meta: JSONObject) {
        val size = (camera ?: throw IllegalStateException("No working camera")).parameters.previewSize
        stopRecorder(null)
        val session = RecordSession()
        session.initEncoders(SimpleAudioConfig(meta), VideoConfig(CanvasSize(size.width, size.height))) { FLog.d(TAG, "encoders ready") }
        session.start(file) { FLog.d(TAG, "recording into $it") }
        this.session = session
    }

    override fun computeScale(zoom: Float): Float {
        val index = status.zoomToIndex(zoom)
        device.setZoom(index)
        return status.applyZoom(index)
    }

    override fun isRecording(): Boolean = started && !paused

    override fun setCameraPosition(position: String) {
        switchCamera(if (position == "front") ids.facingFront else ids.facingBack)
    }

    override fun setCaptureMode(mode: String) {
        status = CameraStatus(status.getResolution(), mode, status.getFlashMode(), status.getFrameSize())
        status.setMaxZoom(maxZoom)
    }

    override fun setFrameSize(frameSize: String) {
        status.setFrameSize(frameSize)
    }

    override fun setFlashMode(flashMode: String) {
        status.setFlashMode(flashMode)
        device.setFlashMode(flashMode)
    }

    /** Ends the running recording; [function] gets its file (missing when the session dropped it). */
    private fun stopRecorder(function: ((File) -> Unit)?): Boolean {
        val session = session ?: return false
        this.session = null
        session.stop(function)
        return true
    }

    /** Ends the running recording and hands over its file. */
    override fun takePhoto(callback: CameraDevice.ResultCallback<File>?) {
        if (!stopRecorder { callback?.onSuccess(it) }) {
            callback?.onError(IllegalStateException("Not recording"))
        }
    }

    /** The preview's current frame as a bitmap. */
    override fun captureBitmap(callback: CameraDevice.ResultCallback<Bitmap>) {
        val data = frame
        if (camera == null || data == null) {
            callback.onError(IllegalStateException("No preview frame"))
            return
        }
        val argb = nv21ToArgb(data, frameWidth, frameHeight)
        callback.onSuccess(Bitmap.createBitmap(argb, frameWidth, frameHeight, Bitmap.Config.ARGB_8888))
    }

    override fun addScanCallback(callback: CameraDevice.ScanCallback) {
        scanCallbacks.addIfAbsent(callback)
    }

    override fun addPreviewCallback(callback: CameraDevice.PreviewCallback) {
        previewCallbacks.addIfAbsent(callback)
    }

    override fun removePreviewCallback(callback: CameraDevice.PreviewCallback) {
        previewCallbacks.remove(callback)
    }

    companion object {
        private const val TAG = "CameraSwitch"

        /** A camera preview frame (NV21) as ARGB pixels. */
        fun nv21ToArgb(data: ByteArray, width: Int, height: Int): IntArray {
            val argb = IntArray(width * height)
            val frameSize = width * height
            for (j in 0 until height) {
                val uvRow = frameSize + (j shr 1) * width
                for (i in 0 until width) {
                    val y = (data[j * width + i].toInt() and 0xff) - 16
                    val uv = uvRow + (i and 1.inv())
                    val v = if (uv + 1 < data.size) (data[uv].toInt() and 0xff) - 128 else 0
                    val u = if (uv + 1 < data.size) (data[uv + 1].toInt() and 0xff) - 128 else 0
                    val y1192 = 1192 * y.coerceAtLeast(0)
                    val r = (y1192 + 1634 * v).coerceIn(0, 262143)
                    val g = (y1192 - 833 * v - 400 * u).coerceIn(0, 262143)
                    val b = (y1192 + 2066 * u).coerceIn(0, 262143)
                    argb[j * width + i] = -0x1000000 or ((r shl 6) and 0xff0000) or
                        ((g shr 2) and 0xff00) or ((b shr 10) and 0xff)
                }
            }
            return argb
        }
    }
}
