/*
 * Keeps one manager per host activity and tracks its cameras as a stack whose last element is the
 * active one. Pushing pauses the previous top and popping the top resumes the one beneath, and
 * listeners are told after each change. A lifecycle observer calls takePhoto(null) on the top
 * camera if it is available and pauses it if recording, resumes it and reports its maximum zoom to
 * the current page on resume, and stops everything on destroy. Id-keyed flags, extra JSON and hide
 * parameters are stored alongside.
 */
package com.syvonix.lib.applet.camera

import android.Manifest
import com.syvonix.lib.applet.camera2.CameraDevice
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageStack
import com.syvonix.lib.applet.model.CameraHideParams
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.ActivityScope
import android.util.SparseArray
import org.json.JSONObject
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList

class CameraManager private constructor(private val host: Host) {

    companion object {

        private val instanceCache = ActivityScope<CameraManager>()

        /**
         * Returns the manager cached for host.activity and builds it on first request, so callers
         * with the same activity share one stack.
         */
        fun getInstance(host: Host) = instanceCache.getOrCreate(host.activity) {
            CameraManager(host)
        }
    }

    private val cameraStack = LinkedList<CameraDevice<*>>()
    private val listeners = CopyOnWriteArrayList<CameraListener>()
    private val flags = SparseArray<Boolean>()
    private val hideParams = SparseArray<CameraHideParams>()
    private val extraData = SparseArray<JSONObject>()

    init {
        host.activity.lifecycle.addObserver(object : LifecycleObserverAdapter() {
            override fun onPause() {
                val context = host.activity
                // Both hooks do nothing without the CAMERA permission or with an empty stack.
                if (context.isPermissionGranted(Manifest.permission.CAMERA) && hasCamera()) {
                    getCurrentCamera().run {
                        if (this != null) {
                            if (isAvailable()) {
                                takePhoto(null)
                            }
                            if (isRecording()) {
                                pause()
                            }
                        }
                    }
                }
            }

            override fun onResume() {
                val context = host.activity
                if (context.isPermissionGranted(Manifest.permission.CAMERA) && hasCamera()) {
                    getCurrentCamera().run {
                        if (this != null) {
                            if (isPaused()) {
                                resume()
                                val pageCore = (host.getPageContainer() as? PageStack)?.getCurrentPage()
                                pageCore?.sendToPageJSBridge("onCameraInitDone",
                                    JSONObject().put("maxZoom", getStatus().getMaxScale()).toString())
                            }
                        }
                    }
                }
            }

            override fun onDestroy() {
                stopAll()
            }
        })
    }

    private fun stopAll() {
        // Stops from the top down, then drops all listeners without sending them onCameraRemoved.
        for (i in cameraStack.size - 1 downTo 0) {
            cameraStack[i].stop()
        }
        cameraStack.clear()
        listeners.clear()
    }

    fun pushCamera(camera: CameraDevice<*>) {
        // A camera already in the stack is ignored, so it is neither moved to the top nor reported
        // twice.
        if (cameraStack.contains(camera)) {
            return
        }
        if (cameraStack.isNotEmpty()) {
            cameraStack.last().pause()
        }
        cameraStack.add(camera)
        listeners.forEach { listener ->
            listener.onCameraAdded(camera)
        }
    }

    fun popCamera(camera: CameraDevice<*>) {
        // This is checked before removal because only removing the active camera resumes the new
        // top. For example, with stack [A, B], popping B resumes A, while popping A leaves B as it
        // was. Listeners are notified even if the camera was not in the stack.
        val isTop = camera == cameraStack.lastOrNull()
        cameraStack.remove(camera)
        if (isTop && cameraStack.isNotEmpty()) {
            cameraStack.last().resume()
        }
        listeners.forEach { listener ->
            listener.onCameraRemoved(camera)
        }
    }

    fun hasCamera(): Boolean {
        return cameraStack.isNotEmpty()
    }

    fun getCurrentCamera(): CameraDevice<*>? {
        return cameraStack.lastOrNull()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T: CameraDevice<*>> getCurrentCameraAs(): T?  {
        // Generic types are erased, so a wrong T is not caught here but fails with
        // ClassCastException where the caller uses the result.
        return cameraStack.lastOrNull() as T?
    }

    fun getExtra(id: Int): JSONObject? {
        return extraData.get(id)
    }

    fun putExtra(id: Int, obj: JSONObject) {
        extraData.put(id, obj)
    }

    fun setFlag(id: Int, flag: Boolean) {
        // Only true values are stored and false removes the entry, so getFlag's false default
        // covers both unset and cleared ids.
        if (flag) {
            flags.put(id, flag)
        } else {
            flags.remove(id)
        }
    }

    fun getFlag(id: Int): Boolean {
        return flags.get(id, false)
    }

    internal fun getHideParams(id: Int): CameraHideParams {
        // Creates and stores a params object on first lookup, so repeated calls for one id return
        // the same instance until removeHideParams.
        val params = hideParams.get(id)
        if (params == null) {
            val newParams = CameraHideParams("")
            hideParams.put(id, newParams)
            return newParams
        }
        return params
    }

    fun removeHideParams(id: Int) {
        hideParams.remove(id)
    }

    interface CameraListener {
        fun onCameraAdded(camera: CameraDevice<*>)
        fun onCameraRemoved(camera: CameraDevice<*>)
    }
}
