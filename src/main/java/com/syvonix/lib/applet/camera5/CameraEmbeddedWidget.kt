/*
 * Embeds a native camera preview in a page as a widget, driving a CameraSwitch that is registered
 * with the shared CameraManager. The camera is opened only once both a surface and a non-empty
 * rect are known. Opening first goes through the applet's camera scope check and then the Android
 * CAMERA permission. Each refusal is reported to the page's widget-ready callback as an
 * insertCamera:fail message, and a grant opens the camera and pushes it onto the manager. A
 * navigation listener pauses the preview when navigation starts and resumes it when it ends.
 * onDestroy unregisters that listener and, if the camera was inserted, stops it and pops it from
 * the manager.
 */
package com.syvonix.lib.applet.camera5

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraComponent
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera2.CameraDevice
import com.syvonix.lib.applet.camera.realistic.CameraSwitch
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.page.NavigationListener
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.AbstractEmbeddedWidgetClient
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.utils.CanvasSize
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class CameraEmbeddedWidget(page: PageCore, params: Map<String, String>, widget: IEmbeddedWidget) :
    AbstractEmbeddedWidgetClient(page, params, widget), CameraComponent {

    private val cameraManager by lazy { CameraManager.getInstance(page.host) }

    /**
     * Parsed lazily from the "data" entry of the widget params on first use.
     */
    private val cameraParams by lazy { gSon.fromJson(params["data"], CameraParams::class.java) }

    /**
     * size holds the last applied rect in pixels; newRect is a reused scratch rect for each
     * incoming change.
     */
    private val size = Rect()
    private val newRect = Rect()

    /**
     * The tags attach the camera id, webview id and page core id to the view, and the view is
     * created on first access.
     */
    private val camera by lazy {
        CameraSwitch(context, this).apply {
            setTag(
                R.id.fin_applet_camera_id,
                cameraParams.cameraId
            )
            setTag(
                R.id.fin_applet_camera_webview_id,
                cameraParams.webviewId
            )
            setTag(
                R.id.fin_applet_camera_page_core_id,
                page.pageCoreId
            )
        }
    }

    /**
     * Null until onSurfaceCreated delivers one; getSurface asserts non-null, so it must not be
     * called earlier.
     */
    private var surface: Surface? = null

    /**
     * Set once a scope request has been issued, so later rect or surface events do not request
     * again.
     */
    private var permissionRequested = false

    private val context: Context
        get() = host.context

    private val pageCoreListener by lazy {
        object : NavigationListener {
            override fun onNavigationStart(pageId: String) {
                super.onNavigationStart(pageId)
                // Navigation start always pauses, while navigation end resumes only a paused
                // camera.
                camera.pause()
            }

            override fun onNavigationEnd(pageId: String) {
                super.onNavigationEnd(pageId)
                if (camera.isPaused()) {
                    camera.resume()
                }
            }
        }
    }

    init {
        page.addListener(pageCoreListener)
    }

    override fun getViewId(): String {
        // The camera id doubles as the widget's view id.
        return camera.getCameraId().toString()
    }

    override fun getSize(): CanvasSize {
        return CanvasSize(size.width(), size.height())
    }

    override fun getSurface(): Surface {
        return surface!!
    }

    override fun onDestroy() {
        super.onDestroy()
        host.removeListener(pageCoreListener)
        // The camera is stopped and popped only if openCamera ran, so a denied permission leaves
        // the manager untouched.
        if (cameraInserted) {
            camera.stop()
            cameraManager.popCamera(camera)
        }
    }

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
        rect ?: return
        // Each edge of the incoming rect is converted to pixels before it is compared or stored.
        newRect.set(
            NumberUtils.toPx(rect.left, context),
            NumberUtils.toPx(rect.top, context),
            NumberUtils.toPx(rect.right, context),
            NumberUtils.toPx(rect.bottom, context)
        )
        if (cameraInserted) {
            // Only dimensions are compared, so a move without resizing, e.g. (0,0,100,100) to
            // (10,10,110,110), returns early and keeps the old position in size.
            if (newRect.width() == size.width() && newRect.height() == size.height()) {
                return
            }
            size.set(newRect)
            // A resize restarts the camera only while it is recording.
            if (camera.isRecording()) {
                camera.start()
            }
        } else {
            size.set(newRect)
            // Before insertion, the size is recorded and opening is attempted, which still waits
            // for a surface.
            requestCameraPermission()
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        if (surface != null) {
            this.surface = surface
            requestCameraPermission()
        }
    }

    private fun requestCameraPermission() {
        // All three conditions must hold before asking: a surface, a non-empty size, and no
        // earlier request.
        if (surface == null || size.isEmpty || permissionRequested) {
            return
        }
        MainThreadHandler.getHandler().post {
            val appletHost = host.host
            val scopeManager = AppletScopeManager(context, appletHost.appId)
            val scopeRequest = ScopeRequest()
            scopeRequest.addScope(SCOPE_CAMERA)
            scopeManager.requestScope(appletHost, scopeRequest) {
                // it is the scope result; only a granted scope goes on to the runtime permission
                // check.
                if (it) {
                    (context as Activity).checkPermissions(permissions = arrayOf(Manifest.permission.CAMERA), granted = {
                        //授权回调
                        scopeManager.authResultCallback(SCOPE_CAMERA, true)
                        openCamera()
                    }, explained = {
                        //被拒绝
                        scopeManager.authResultCallback(SCOPE_CAMERA, false)
                        host.sendToPageJSBridge(
                            EmbeddedManager.getWidgetReadyCallbackName(cameraParams.cameraId),
                            JSONObject().apply {
                                put("errMsg", "insertCamera:fail unauthorized")
                            }.toString()
                        )
                    }, forever = {
                        //永远不在提示
                        scopeManager.authResultCallback(SCOPE_CAMERA, false)
                        host.sendToPageJSBridge(
                            EmbeddedManager.getWidgetReadyCallbackName(cameraParams.cameraId),
                            JSONObject().apply {
                                put("errMsg", "insertCamera:fail unauthorized disableauthorized")
                            }.toString()
                        )
                    })
                } else {
                    // A denied scope is recorded as refused and reported with a distinct "auth
                    // deny" message.
                    scopeManager.authResultCallback(SCOPE_CAMERA, false)
                    host.sendToPageJSBridge(
                        EmbeddedManager.getWidgetReadyCallbackName(cameraParams.cameraId),
                        JSONObject().apply {
                            put("errMsg", "insertCamera:fail auth deny")
                        }.toString()
                    )
                }
            }
            permissionRequested = true
        }
    }

    /**
     * Set only at the end of openCamera, and read by onRectChanged and onDestroy.
     */
    private var cameraInserted = false
    private fun openCamera() {
        // Any position other than "front", including a missing one, selects the first (back)
        // camera id.
        val devicePosition = when (cameraParams.devicePosition) {
            "front" -> camera.getCameraIds().second
            else -> camera.getCameraIds().first
        }
        val cameraStatus = CameraDevice.CameraStatus(
            cameraParams.resolutionCompat,
            cameraParams.mode,
            cameraParams.flash,
            cameraParams.frameSize
        )
        // The camera is pushed before open, so getCurrentCamera in the status callback refers to
        // this camera.
        cameraManager.pushCamera(camera)
        camera.open(devicePosition, cameraStatus, object : CameraDevice.StatusCallback {
            override fun onStatusChanged(cameraStatus: CameraDevice.CameraStatus) {
                // Each status change reports insertCamera:ok together with the current maximum
                // zoom.
                host.sendToPageJSBridge(
                    EmbeddedManager.getWidgetReadyCallbackName(cameraParams.cameraId),
                    JSONObject().apply {
                        put("errMsg", "insertCamera:ok")
                        put("maxZoom", cameraStatus.getMaxScale())
                    }.toString()
                )
                if (cameraStatus.isScanMode()) {
                    camera.addScanCallback(CameraScanListener(host))
                }
                // The webview flag mirrors the hide parameter, which CameraCommandHandler reads to
                // skip updates; a hidden camera is paused right after it reports ready.
                cameraManager.setFlag(cameraParams.webviewId, cameraParams.hide)
                if (cameraParams.hide) {
                    cameraManager.getCurrentCamera()?.pause()
                }
            }
        })
        // Marked inserted as soon as open is called, without waiting for the status callback.
        cameraInserted = true
    }

    companion object {
        private const val SCOPE_CAMERA = "scope.camera"
    }
}
