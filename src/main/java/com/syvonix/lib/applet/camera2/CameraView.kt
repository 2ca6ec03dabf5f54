/*
 * Shows a camera preview on a SurfaceView and ties the camera's lifecycle to the surface, the
 * window and page navigation. Creating the surface opens the camera with a CameraStatus built from
 * params and the front or back id. Destroying the surface or starting a page navigation pauses it,
 * and ending a navigation resumes it if it is paused. Attaching to a window pushes the camera onto
 * the host's CameraManager; detaching unregisters the navigation listener, stops the camera and
 * pops it. Status changes are forwarded to an optional StateCallback.
 */
package com.syvonix.lib.applet.camera2

import android.annotation.SuppressLint
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraComponent
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.realistic.CameraSwitch
import com.syvonix.lib.applet.camera2.CameraDevice.CameraStatus
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.page.NavigationListener
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.CanvasSize

@SuppressLint("ViewConstructor")
class CameraView(
    private val page: PageCore,
    params: CameraParams
) : SurfaceView(page.context), CameraComponent {

    private val cameraManager get() = cameraManagerLazy.value
    private val cameraManagerLazy = lazy { CameraManager.getInstance(page.host) }

    /**
     * Created on first use, whichever comes first of attach, surface creation or a navigation
     * event; the tags carry the camera and webview ids from params and the page core id.
     */
    private val camera: CameraSwitch by lazy {
        CameraSwitch(context, this).apply {
            setTag(R.id.fin_applet_camera_id, params.cameraId)
            setTag(R.id.fin_applet_camera_webview_id, params.webviewId)
            setTag(R.id.fin_applet_camera_page_core_id, page.pageCoreId)
        }
    }

    // 页面隐藏时暂停预览，重新显示时恢复
    private val pageDisplayListenerLazy = lazy {
        object : NavigationListener {
            override fun onNavigationStart(uri: String) {
                super.onNavigationStart(uri)
                camera.pause()
            }

            override fun onNavigationEnd(uri: String) {
                super.onNavigationEnd(uri)
                // A navigation that ends while the camera is not paused does not call resume.
                if (camera.isPaused()) {
                    camera.resume()
                }
            }
        }
    }

    private val pageDisplayListener: NavigationListener get() = pageDisplayListenerLazy.value

    init {
        holder.addCallback(
            object : SurfaceHolder.Callback {
                override fun surfaceChanged(
                    holder: SurfaceHolder,
                    format: Int,
                    width: Int,
                    height: Int
                ) {

                }

                override fun surfaceCreated(holder: SurfaceHolder) {
                    val status = CameraStatus(
                        params.resolutionCompat,
                        params.mode,
                        params.flash,
                        params.frameSize
                    )
                    // Any position other than "front" opens the back camera id.
                    val cameraId = if (params.devicePositionCompat == "front") {
                        camera.getPreviewRange().facingFront
                    } else {
                        camera.getPreviewRange().facingBack
                    }
                    camera.open(cameraId, status, object : CameraDevice.StatusCallback {
                        override fun onStatusChanged(status: CameraStatus) {
                            // stateCallback is read on every change, so a callback set after open
                            // still gets later changes, and changes made while none is set are
                            // dropped.
                            stateCallback?.onStateChanged(camera, status)
                        }
                    })
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    // The camera is only paused here; the next surfaceCreated calls open again
                    // with the same params.
                    camera.pause()
                }
            }
        )
        // Registered once per view and removed only in onDetachedFromWindow.
        page.addListener(pageDisplayListener)
    }

    override fun getSize(): CanvasSize {
        // Reports the view's laid-out size, which is 0 x 0 before layout.
        return CanvasSize(width, height)
    }

    override fun getSurface(): Surface {
        return holder.surface
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cameraManager.pushCamera(camera)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        page.removeListener(pageDisplayListener)
        camera.stop()
        cameraManager.popCamera(camera)
    }

    interface StateCallback {
        fun onStateChanged(device: CameraDevice<*>, status: CameraStatus)
    }

    private var stateCallback: StateCallback? = null

    fun setStateCallback(callback: StateCallback) {
        this.stateCallback = callback
    }
}
