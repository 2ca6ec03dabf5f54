/*
 * Declares the contract for a camera backend keyed by a camera id of type ID, together with the
 * callbacks it reports through and the settings object it carries. CameraStatus holds four string
 * settings plus a current zoom level and its maximum. It turns frame-size and resolution names
 * into pixel sizes for the current screen orientation, and converts between zoom levels and scale
 * factors. zoomToIndex maps a scale back onto a level by the same linear rule that zoomRatio uses,
 * truncating. CameraStatusChecker checks that a device's id is one of the two ids in its preview
 * range.
 */
package com.syvonix.lib.applet.camera2

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import com.syvonix.lib.applet.camera4.CameraIdProvider
import com.syvonix.lib.applet.utils.CanvasSize
import com.google.zxing.Result
import org.json.JSONObject
import java.io.File

interface CameraDevice<ID> {

    interface ResultCallback<T> {

        fun onSuccess(result: T)

        fun onError(error: Throwable)

    }

    interface PreviewCallback {

        /**
         * 帧数据回调
         * @param data 帧数据
         * @param width 宽
         * @param height 高
         */
        fun onPreviewFrame(device: CameraDevice<*>, data: ByteArray, width: Int, height: Int)

    }

    interface ScanCallback {

        /**
         * 扫描结果回调
         * @param result 返回结果
         */
        fun onScanResult(result: Result)

    }

    interface StatusCallback {

        /**
         * 相机状态改变
         * @param status 状态
         */
        fun onStatusChanged(status: CameraStatus)

    }

    fun isSupported(): Boolean

    fun isAvailable(): Boolean

    fun isStarted(): Boolean

    fun isPaused(): Boolean

    /**
     * 开始预览
     */
    fun start()

    /**
     * 暂停预览
     */
    fun pause()

    /**
     * 继续预览
     */
    fun resume()

    /**
     * 停止预览
     */
    fun stop()

    fun getStatus(): CameraStatus

    /**
     * The range exposes facingFront and facingBack ids; CameraStatusChecker compares getCameraId
     * against both, and callers pick one of them to open.
     */
    fun getPreviewRange(): CameraIdProvider.AvailableCameraIds<ID>

    fun getCameraId(): ID

    /**
     * 存储头信息
     */
    fun saveWithMeta(file: File, meta: JSONObject)

    fun computeScale(zoom: Float): Float

    fun isRecording(): Boolean

    /**
     * 切换前后置摄像头
     */
    fun setCameraPosition(position: String)

    /**
     * 设置拍照/录像模式
     */
    fun setCaptureMode(mode: String)

    fun setFrameSize(frameSize: String)

    fun setFlashMode(flashMode: String)


    /**
     * 拍摄照片
     * @param callback 照片文件回调
     */
    fun takePhoto(callback: ResultCallback<File>?)

    /**
     * 截屏
     * @param callback 位图回调
     */
    fun captureBitmap(callback: ResultCallback<Bitmap>)

    /**
     * 获取扫描结果
     * @param callback 扫描结果回调
     */
    fun addScanCallback(callback: ScanCallback)

    /**
     * 获取预览帧数据
     * @param callback 帧数据回调
     */
    fun addPreviewCallback(callback: PreviewCallback)

    /**
     * 移除预览帧
     * @param callback 帧数据回调
     */
    fun removePreviewCallback(callback: PreviewCallback)

    /**
     * Only the four constructor settings define identity: equals, hashCode and toString use them
     * alone, so two statuses that differ only in zoom level or max zoom compare equal. resolution
     * and mode have no setters and stay fixed after construction.
     */
    class CameraStatus(
            private var resolution: String = RESOLUTION_MEDIUM,
            private var mode: String = MODE_NORMAL,
            private var flashMode: String = "auto",
            private var frameSize: String = FRAME_SIZE_MEDIUM
    ) {

        companion object {

            /**
             * 摄像头分辨率:
             * low 竖屏 960，横屏 720
             * medium 竖屏 1440，横屏 1080
             */
            const val RESOLUTION_LOW = "low"

            const val RESOLUTION_MEDIUM = "medium"

            /**
             * 拍照/录像模式
             * normal
             * scanCode
             */
            const val MODE_NORMAL = "normal"

            const val MODE_SCAN_CODE = "scanCode"

            /**
             * 画面尺寸：
             * small 384 * 288
             * medium 640 * 480
             * large 960 * 720
             */
            const val FRAME_SIZE_SMALL = "small"

            const val FRAME_SIZE_MEDIUM = "medium"

            const val FRAME_SIZE_LARGE = "large"

            /**
             * 固定纵向尺寸
             */
            private val portraitFrameSizes = lazy {
                mapOf(
                        CameraStatus.FRAME_SIZE_SMALL to CanvasSize(288, 384),// 4:3
                        CameraStatus.FRAME_SIZE_MEDIUM to CanvasSize(480, 640),// 4:3
                        CameraStatus.FRAME_SIZE_LARGE to CanvasSize(720, 960) // 4:3
                )
            }

            /**
             * Same three sizes as the portrait map with width and height swapped, so each name
             * keeps its 4:3 area in either orientation.
             */
            private val landscapeFrameSizes = lazy {
                mapOf(
                        CameraStatus.FRAME_SIZE_SMALL to CanvasSize(384, 288),// 4:3
                        CameraStatus.FRAME_SIZE_MEDIUM to CanvasSize(640, 480),// 4:3
                        CameraStatus.FRAME_SIZE_LARGE to CanvasSize(960, 720) // 4:3
                )
            }

            /**
             * computePreviewSize uses these values as the target preview height, still capped by
             * the screen; the landscape values are three quarters of the portrait ones.
             */
            private val portraitResolutions = lazy {
                mapOf(
                        RESOLUTION_LOW to 960,
                        RESOLUTION_MEDIUM to 1440
                )
            }

            private val landscapeResolutions = lazy {
                mapOf(
                        RESOLUTION_LOW to 720,
                        RESOLUTION_MEDIUM to 1080
                )
            }

            private fun getLandscapeFrameSizesMap() = landscapeFrameSizes.value

            private fun getPortraitFrameSizesMap() = portraitFrameSizes.value

            private fun getLandscapeResolutionsMap() = landscapeResolutions.value

            private fun getPortraitResolutionsMap() = portraitResolutions.value

            /**
             * Maps level 0..maxZoomLevel linearly onto 1..(maxZoomLevel + 1) / 10, rounded to one
             * decimal. With maxZoomLevel 29 the top is 3.0; level 10 gives 10/29 * 2 + 1 = 1.69,
             * shown as 1.7. With maxZoomLevel below 9 the top stays 1x.
             */
            fun zoomRatio(zoomLevel: Int, maxZoomLevel: Int): Float {
                // Guards the division below; with no zoom range every level maps to 1x.
                if (maxZoomLevel <= 0) {
                    return 1f
                }
                val index = zoomLevel / maxZoomLevel.toFloat()
                val max = Math.max((maxZoomLevel + 1).toFloat() / 10, 1f)
                val min = 1f
                // Levels at or above the maximum clamp to max. Example: maxZoomLevel 19 gives max
                // 2.0; level 5 gives 5 / 19 + 1 = 1.263, times 10 is 12.63, Math.rint makes 13, so
                // the result is 1.3.
                return if (index >= 1f) {
                    max
                } else {
                    Math.rint(((index * (max - min) + min) * 10).toDouble()).toFloat() / 10
                }
            }

        }

        // Both zoom fields start at 1 until setMaxZoom and applyZoom run; with these defaults
        // getMaxScale is zoomRatio(1, 1) = max(2 / 10, 1) = 1.0, so the zoom range is only 1x.
        private var maxZoom = 1

        private var zoomLevel = 1

        fun getZoomLevel() = zoomLevel

        // Any orientation other than landscape, including undefined, selects the portrait map. A
        // frameSize other than small, medium or large falls back to medium, so an unknown name
        // gives 480 x 640 in portrait and 640 x 480 in landscape.
        fun getDefaultSize(context: Context): CanvasSize {
            val sizeMap = if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                getPortraitFrameSizesMap()
            } else {
                getLandscapeFrameSizesMap()
            }
            return sizeMap[frameSize] ?: sizeMap[CameraStatus.FRAME_SIZE_MEDIUM]!!
        }

        /**
         * 获取重采样尺寸
         */
        fun computePreviewSize(context: Context, size: CanvasSize): CanvasSize {

            val ds = context.resources.displayMetrics
            val imageSizeMaxForR8 = 1565
            // The preview height never exceeds the smaller of the screen height in pixels and
            // 1565.
            val max = Math.min(ds.heightPixels, imageSizeMaxForR8)

            val previewSize = if (context.resources.configuration.orientation
                    != Configuration.ORIENTATION_LANDSCAPE) {
                // Any resolution other than low or medium takes the cap itself as the height.
                if (resolution == RESOLUTION_MEDIUM || resolution == RESOLUTION_LOW) {
                    getPortraitResolutionsMap()[resolution]!!
                } else {
                    max
                }
            } else {
                if (resolution == RESOLUTION_MEDIUM || resolution == RESOLUTION_LOW) {
                    getLandscapeResolutionsMap()[resolution]!!
                } else {
                    max
                }
            }

            val height = Math.min(previewSize, max)
            // Width keeps the aspect ratio of size at the chosen height. Example: portrait, medium
            // and a 2400-pixel-tall screen give max 1565 and height 1440; with size 480 x 640 the
            // width is 480 / 640 * 1440 = 1080. toInt truncates, so 722.4 becomes 722 before the
            // even adjustment.
            var width = (size.width().toFloat() / size.height() * height).toInt()

            // 宽度向上取偶数
            if (width % 2 == 1) {
                width += 1
            }
            return CanvasSize(width, height)
        }

        fun getResolution() = resolution

        fun getMode() = mode

        fun setFlashMode(flashMode: String) {
            this.flashMode = flashMode
        }

        fun getFlashMode() = flashMode

        fun setFrameSize(frameSize: String) {
            this.frameSize = frameSize
        }

        fun getFrameSize() = frameSize

        // Despite the parameter name, this sets the maximum level that getMaxScale, zoomToIndex
        // and getZoomScale scale against; the current level is untouched.
        fun setMaxZoom(zoomLevel: Int) {
            maxZoom = zoomLevel
        }

        fun getMaxScale() = zoomRatio(maxZoom, maxZoom)

        /**
         * 可设置相机焦段
         */
        fun zoomToIndex(zoom: Float): Int {
            if (zoom <= 1f) {
                return 0
            }
            // zoom      [1, maxScale]
            // index     [0, maxZoom]
            // index / maxZoom         =   (zoom - 1)   /     (maxScale - 1)
            // index / maxZoom         =   x            /     r
            // index * r               =   maxZoom * x
            val ratio = (zoom - 1) / (getMaxScale() - 1)
            return if (ratio >= 1f) {
                maxZoom
            } else {
                (maxZoom * ratio).toInt()
            }
        }

        // The level is stored as given, with no clamping; only the returned scale is clamped,
        // since zoomRatio returns the maximum for any level at or above maxZoom.
        fun applyZoom(zoomLevel: Int): Float {
            this.zoomLevel = zoomLevel
            return getZoomScale()
        }

        fun getZoomScale(): Float {
            return zoomRatio(zoomLevel, maxZoom)
        }

        fun isScanMode(): Boolean {
            return mode == MODE_SCAN_CODE
        }

        override fun hashCode(): Int {
            var result = resolution.hashCode()
            result = 31 * result + mode.hashCode()
            result = 31 * result + flashMode.hashCode()
            result = 31 * result + frameSize.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            return (other is CameraStatus)
                    && resolution == other.resolution
                    && mode == other.mode
                    && flashMode == other.flashMode
                    && frameSize == other.frameSize
        }

        override fun toString(): String {
            return "CameraStatus(resolution=$resolution, mode=$mode, flashMode=$flashMode, frameSize=$frameSize)"
        }

    }

    object CameraStatusChecker {

        /**
         * True when the device id equals either the front or the back id of its preview
         * range.
         */
        fun <ID> isStatusMatch(device: CameraDevice<ID>): Boolean {
            return device.getCameraId() == device.getPreviewRange().facingFront
                    || device.getCameraId() == device.getPreviewRange().facingBack
        }

    }

    companion object

}
