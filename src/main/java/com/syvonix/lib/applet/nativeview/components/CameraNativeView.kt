/*
 * Hosts a camera in a native view by loading the ICamera class that the host maps to "camera" and
 * handing the create, update, destroy and task calls to it. onCreateView must run first, because
 * it sets the camera and eventHandler fields that the other methods only read. If no class is
 * configured, both fields stay null and every later call does nothing. Camera callbacks return to
 * the page as named events through CameraEventForwarder.
 */
package com.syvonix.lib.applet.nativeview.components

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class CameraNativeView(private val host: Host) : INativeView {

    /**
     * Set only in onCreateView, and only when the host maps "camera" to a class name.
     */
    private var camera: ICamera? = null
    private var eventHandler: ICamera.EventHandler? = null

    /**
     * Turns each ICamera callback into a named event on the channel; callbacks without details
     * send an empty map.
     */
    class CameraEventForwarder(private val channel: INativeView.EventChannel) : ICamera.Callback {
        override fun onInitDone(detail: Map<String, Any?>) {
            channel.send("camera_initdone", detail)
        }

        override fun onError() {
            channel.send("camera_error", mapOf())
        }

        override fun onStop() {
            channel.send("camera_stop", mapOf())
        }

        override fun onScanCode(detail: Map<String, Any?>) {
            channel.send("camera_scancode", detail)
        }
    }

    @Throws(InstantiationException::class, IllegalAccessException::class, ClassNotFoundException::class)
    override fun onCreateView(
        context: Context,
        params: ShowNativeViewParams,
        channel: INativeView.EventChannel
    ): View {
        host.nativeViewClassNames()?.get("camera")?.let {
            // Requires a public no-argument constructor; a missing class or a failed instantiation
            // or cast propagates out of onCreateView.
            camera = Class.forName(it).newInstance() as ICamera
        }

        var view = camera?.run {
            // Round-trips the loose params.params through JSON to get a typed CameraParams.
            val cameraParams = gSon.fromJson(
                gSon.toJson(params.params),
                CameraParams::class.java
            )
            onCreateCamera(
                context,
                cameraParams,
                params,
                CameraEventForwarder(channel)
            )
        }

        // A plain View keeps the return non-null when no camera is configured or the camera
        // returned no view.
        if (view == null) {
            view = View(context)
        }

        // The handler is built against the view that is actually returned, including the fallback
        // one.
        eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, view)

        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        camera?.run {
            // Null or empty params reach onUpdateCamera as null rather than as an empty
            // CameraParams.
            onUpdateCamera(
                context,
                if (params.params.isNullOrEmpty()) null else gSon.fromJson(
                    gSon.toJson(params.params),
                    CameraParams::class.java
                ),
                params,
                view
            )
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        camera?.run {
            onDestroyCamera(context, nativeViewId, view)
        }
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        params: InvokeNativeViewTaskParams,
        view: View,
        callback: INativeView.ICallback
    ) {
        val eh = eventHandler
        // Names must match exactly; an unknown name, or a null handler, does nothing and never
        // calls callback.
        when (params.eventName) {
            "cameraFrameListenerStart" -> {
                eh?.cameraFrameListenerStart(params.data, callback)
            }
            "cameraFrameListenerStop" -> {
                eh?.cameraFrameListenerStop(params.data, callback)
            }
            "takeCameraPhoto" -> {
                eh?.takeCameraPhoto(params.data, callback)
            }
            "startCameraRecord" -> {
                eh?.startCameraRecord(params.data, callback)
            }
            "stopCameraRecord" -> {
                eh?.stopCameraRecord(params.data, callback)
            }
            "setCameraZoom" -> {
                eh?.setCameraZoom(params.data, callback)
            }
        }
    }
}
