package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/** The host app's camera of a page's native camera view (registered under "camera"). */
interface ICamera {

    fun onCreateCamera(context: Context, params: CameraParams, showParams: ShowNativeViewParams, callback: Callback): View?

    /** [params] is null when the update names none. */
    fun onUpdateCamera(context: Context, params: CameraParams?, showParams: ShowNativeViewParams, view: View)

    fun onDestroyCamera(context: Context, nativeViewId: String, view: View)

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    /** What the camera tells its page. */
    interface Callback {
        fun onInitDone(detail: Map<String, Any?>)

        fun onError()

        fun onStop()

        fun onScanCode(detail: Map<String, Any?>)
    }

    /** The page's tasks on the camera. */
    interface EventHandler {
        fun cameraFrameListenerStart(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun cameraFrameListenerStop(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun takeCameraPhoto(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun startCameraRecord(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun stopCameraRecord(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun setCameraZoom(data: Map<String, Any>?, callback: INativeView.ICallback)
    }
}
