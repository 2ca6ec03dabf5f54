/*
 * Hosts an applet's embedded camera inside a child frame layout and answers each camera request
 * through CameraCommandHandler callbacks keyed by a callback id. openCamera asks
 * AppletScopeManager for the camera scope, then for the Android CAMERA permission, and only then
 * does insertCamera parse the JSON into CameraParams, store the raw JSON in CameraManager under
 * its webviewId and add a camera2 view whose StateCallback reports success. updateCamera either
 * hands the request to the command handler or merges it into the stored JSON through mergeParams,
 * after which applyCameraUpdate hides, reopens or moves the camera. attach must run before any
 * other call, since the lazy manager and command handler read pageCore. The pending callbackId is
 * shared by all these paths and is cleared on the success paths, so a detach only fails a request
 * still waiting.
 */
package com.syvonix.lib.applet.page.components.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera5.CameraCommandHandler
import com.syvonix.lib.applet.camera5.CameraScanListener
import com.syvonix.lib.applet.camera2.CameraDevice
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.widget.AppletFrameLayout
import com.google.gson.Gson

import org.json.JSONObject

class CameraView(context: Context) : AppletFrameLayout(context) {

    companion object {
        private val TAG = CameraView::class.java.simpleName
    }

    private lateinit var pageCore: PageCore

    private lateinit var frameLayout: FrameLayout
    private lateinit var cameraView: com.syvonix.lib.applet.camera2.CameraView

    /**
     * Id of the request still waiting for an answer; each open or update call overwrites it, and
     * success paths clear it only if it still holds their own id.
     */
    private var callbackId: String? = null

    /**
     * Lazy, so pageCore must be set by attach before the first use.
     */
    private val cameraManager by lazy { CameraManager.getInstance(pageCore.host) }

    private val gSon by lazy { Gson() }

    /**
     * Stays -1 until insertCamera records the webviewId of the camera it added; removeCamera
     * compares against it.
     */
    private var webviewId: Int = -1

    private val cameraCommander by lazy { CameraCommandHandler(pageCore) }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The stored request gets "action fail" when this view leaves the window; a request that
        // reported success is no longer stored.
        callbackId?.let { cameraCommander.invokeCallback(it, "action fail") }
        // Clearing it keeps a second detach from sending the failure again.
        callbackId = null
    }

    /**
     * Only pageCore is kept; config is not used.
     */
    fun attach(pageCore: PageCore, config: AppConfig) {
        this.pageCore = pageCore
    }

    fun openCamera(params: String?, callbackId: String?, cname: String = "insertCamera") {
        FLog.d(TAG, "openCamera params=${params ?: "null"}")
        this.callbackId = callbackId
        // With null params nothing runs and no callback is sent, although the id is still stored
        // for the detach failure.
        if (params != null) {
            val host = pageCore.host
            val appId = host.appId
            val appletScopeManager = AppletScopeManager(context, appId)
            val scope = ScopeRequest().apply {
                addScope("scope.camera")
            }
            appletScopeManager.requestScope(host, scope) { result ->
                if (!result) {
                    appletScopeManager.authResultCallback(
                        "scope.camera",
                        false
                    )
                    // Each failure branch reports to the host scope manager first and then answers
                    // the request with a reason under the caller's cname, which is updateCamera
                    // when applyCameraUpdate reopens a camera.
                    cameraCommander.invokeCallback(callbackId, "$cname:fail auth deny")
                } else {
                    // The context has to be an Activity here, because the runtime permission
                    // request needs one.
                    askForPermissions(context as Activity, Manifest.permission.CAMERA)
                        .onGranted {
                            appletScopeManager.authResultCallback(
                                "scope.camera",
                                true
                            )
                            insertCamera(params, callbackId)
                        }
                        .onDenied { permissions ->
                            appletScopeManager.authResultCallback(
                                "scope.camera",
                                false
                            )
                            cameraCommander.invokeCallback(
                                callbackId,
                                "$cname:fail unauthorized"
                            )
                        }
                        .onDisallowByApplet {
                            appletScopeManager.authResultCallback(
                                "scope.camera",
                                false
                            )
                            cameraCommander.invokeCallback(
                                callbackId,
                                "$cname:fail unauthorized disableauthorized"
                            )
                        }
                        .go()
                }
            }
        }
    }

    private fun insertCamera(params: String?, callbackId: String?, cname: String = "insertCamera") {
        // Any parse error answers invalid params and stops before a view is built or anything is
        // stored.
        val cameraParams = try {
            gSon.fromJson(params, CameraParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            cameraCommander.invokeCallback(callbackId, "$cname:fail invalid params")
            return
        }
        val ctx = context
        // The raw JSON stored here is what mergeParams later edits and what a reopen sends back
        // into openCamera.
        cameraManager.putExtra(cameraParams.webviewId, JSONObject(params!!))
        // A hidden camera gets a 1x1 view placed off screen
        val layoutParams = if (cameraParams.hide) {
            // A 1x1 size with -1 margins keeps the view in the hierarchy, so the camera can start,
            // while it stays out of sight.
            ViewGroup.MarginLayoutParams(1, 1).apply {
                leftMargin = -1
                topMargin = -1
            }
        } else {
            val leftTemp = cameraParams.position.left
            val topTemp = cameraParams.position.top
            val width = cameraParams.position.width
            val height = cameraParams.position.height
            // Sizes and offsets arrive in dp and are truncated to whole dp before conversion; for
            // example width 120.7 becomes 120 dp, and a missing value gives 0 px.
            ViewGroup.MarginLayoutParams(
                width?.let { NumberUtils.dp2px(it.toInt(), ctx) } ?: 0,
                height?.let { NumberUtils.dp2px(it.toInt(), ctx) } ?: 0
            ).apply {
                leftMargin = leftTemp?.let { NumberUtils.dp2px(it.toInt(), ctx) } ?: 0
                topMargin = topTemp?.let { NumberUtils.dp2px(it.toInt(), ctx) } ?: 0
            }
        }
        // A new frame is built on every insert, and the field then points at the newest one, which
        // removeCamera and applyCameraUpdate act on.
        frameLayout = FrameLayout(ctx).apply {
            tag = cameraParams.cameraId
            setTag(R.id.fin_applet_camera_direct_parent, true)
        }
        if (cameraParams.hide) {
            if (cameraParams.isScanCodeMode) {
                // A hidden scanner has its flash forced off.
                cameraParams.flash = "off"
            }
        }
        cameraView = com.syvonix.lib.applet.camera2.CameraView(pageCore, cameraParams).apply {
            setBackgroundColor(Color.TRANSPARENT)
            tag = cameraParams.cameraId
            setStateCallback(StateCallback(this@apply, this@CameraView, cameraParams, callbackId, cname))
        }
        // Acts on whatever camera CameraManager reports as current, before this new view is added.
        setCameraPaused(cameraParams.hide)
        cameraManager.setFlag(cameraParams.webviewId, cameraParams.hide)
        frameLayout.addView(cameraView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(frameLayout, layoutParams)
        this.webviewId = cameraParams.webviewId
    }

    /**
     * The JSON is parsed before the command handler sees it; a request the handler takes clears
     * the stored id, so a later detach does not fail it.
     */
    fun updateCamera(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateCamera params=${params ?: "null"}")
        this.callbackId = callbackId
        if (params != null) {
            val json = JSONObject(params)
            if (!cameraCommander.handleCommand(params, callbackId)) {
                val cname = json.optString("cname")
                if ("updateCamera" != cname) {
                    FLog.w(TAG, "updateCamera unknown cname:$cname")
                    cameraCommander.invokeCallback(callbackId, "updateCamera:fail - unknown cname:$cname")
                } else {
                    // Only cname updateCamera reaches the merge; any other unhandled cname is
                    // answered with a failure.
                    applyCameraUpdate(json, callbackId)
                }
            } else {
                this.callbackId = null
            }
        }
    }

    private fun applyCameraUpdate(json: JSONObject, callbackId: String?): Boolean {
        val webviewId = json.optInt("webviewId")
        val cameraParams = cameraManager.getExtra(webviewId)
        // Read before mergeParams, which puts new values into the object getExtra returns.
        val oldPosition = cameraParams?.optJSONObject("position")
        val result = mergeParams(json)
        // Nothing changed, so the request is answered at once and false tells the caller no work
        // was done.
        if (!result.getUpdate()) {
            cameraCommander.invokeCallback(callbackId, "updateCamera:ok")
            if (this.callbackId == callbackId) this.callbackId = null
            return false
        }
        if (!result.getOldHidden() && result.getNewHidden()) {
            // Camera became hidden: drop its preview
            cameraManager.setFlag(this.webviewId, true)
            removeCamera(webviewId)
        } else if (result.getOldHidden() && !result.getNewHidden()) {
            // Camera became visible: reopen it with the merged parameters
            cameraManager.setFlag(this.webviewId, false)
            // The merged JSON goes back through the whole scope and permission flow with cname
            // updateCamera; a missing stored object sends an empty string.
            openCamera(cameraParams?.toString() ?: "", callbackId, "updateCamera")
        } else if (!result.getOldHidden()) {
            val position = json.optJSONObject("position")
            if (position != null) {
                val left = NumberUtils.orZero(position.optDouble("left"))
                val top = NumberUtils.orZero(position.optDouble("top"))
                val width = NumberUtils.orZero(position.optDouble("width"))
                val height = NumberUtils.orZero(position.optDouble("height"))
                // A missing old field reads as NaN and never compares equal, so it always counts
                // as a move; with old left 10 and top 20, new left 10 and top 30 differ and
                // trigger a relayout.
                if (oldPosition == null || left != oldPosition.optDouble("left") || top != oldPosition.optDouble("top")
                    || width != oldPosition.optDouble("width") || height != oldPosition.optDouble("height")
                ) {
                    // Layout changes run on the main thread, and the second post restarts a
                    // started camera only after the frame has taken its new size.
                    MainThreadHandler.getHandler().post {
                        (frameLayout.layoutParams as? FrameLayout.LayoutParams)?.apply {
                            this.width = NumberUtils.dp2px(width, context)
                            this.height = NumberUtils.dp2px(height, context)
                            leftMargin = NumberUtils.dp2px(left, context)
                            topMargin = NumberUtils.dp2px(top, context)
                        }
                        frameLayout.requestLayout()
                        MainThreadHandler.getHandler().post {
                            if (cameraManager.getCurrentCamera()?.isStarted() == true) {
                                cameraManager.getCurrentCamera()?.start()
                            }
                        }
                    }
                }
            }
        }
        // A camera that is reopened answers through openCamera instead.
        if (!(result.getOldHidden() && !result.getNewHidden())) {
            cameraCommander.invokeCallback(callbackId, "updateCamera:ok")
            if (this.callbackId == callbackId) this.callbackId = null
        }
        // True means some stored value changed; openCamera, the caller, ignores it.
        return true
    }

    // Copies changed values into the stored parameters; position is ignored while hidden
    private fun mergeParams(json: JSONObject): MergeResult {
        var update = false
        val webviewId = json.optInt("webviewId", 0)
        val cameraParams = cameraManager.getExtra(webviewId)
        val oldHide = cameraParams?.optBoolean("hide", false) ?: false
        val hide = json.optBoolean("hide", oldHide)
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // While the new state is hidden, position is ignored, so a hidden camera keeps its
            // last position for a later reopen.
            if (key != "cname" && (key != "position" || !hide)) {
                val newValue = json.opt(key)
                val oldValue = cameraParams?.opt(key)
                // Values compare by equals, so a nested object such as position, which org.json
                // compares by reference, always counts as changed. With no stored parameters
                // nothing is put, yet any non-null value still sets update. Example: stored hide
                // false, request hide true with a position gives MergeResult(true, false, true).
                if (newValue != null && newValue != oldValue) {
                    cameraParams?.put(key, newValue)
                    update = true
                }
            }
        }

        return MergeResult(update, oldHide, hide)
    }

    /**
     * Only the view added by the latest insert can be removed, and only when the id matches; the
     * frame itself stays attached, and the result says whether anything was removed.
     */
    fun removeCamera(webviewId: Int): Boolean {
        if (this.webviewId == webviewId) {
            frameLayout.removeView(cameraView)
            return true
        }
        return false
    }

    private fun setCameraPaused(isPaused: Boolean) {
        if (isPaused) {
            cameraManager.getCurrentCamera()?.pause()
        } else {
            cameraManager.getCurrentCamera()?.resume()
        }
    }

    /**
     * Answers a single open request once the camera device reports a state, carrying the values it
     * needs from insertCamera.
     */
    class StateCallback(
        private val view: com.syvonix.lib.applet.camera2.CameraView,
        private val self: CameraView,
        private val params: CameraParams,
        private val callbackId: String?,
        private val cname: String
    ) : com.syvonix.lib.applet.camera2.CameraView.StateCallback {

        override fun onStateChanged(cameraDevice: CameraDevice<*>, state: CameraDevice.CameraStatus) {
            // Success carries maxZoom, taken from the reported state's maximum scale.
            self.cameraCommander.invokeCallback(
                callbackId,
                "$cname:ok"
            ) {
                put("maxZoom", state.getMaxScale())
            }
            // A newer request may have replaced the stored id, so only the matching one is
            // cleared.
            if (self.callbackId == callbackId) {
                self.callbackId = null
            }
            if (cameraDevice.isSupported()) {
                cameraDevice.addScanCallback(CameraScanListener(self.pageCore))
            }
            if (params.hide) {
                // A hidden camera is removed from the layout 50 ms after it reports a state, once
                // the device has started.
                view.postDelayed({
                    self.removeCamera(params.webviewId)
                }, 50)
            }
        }

    }

    /**
     * Plain holder for the three flags mergeParams works out, read by applyCameraUpdate to choose
     * between hide, reopen and move.
     */
    class MergeResult(
        private val update: Boolean,
        private val oldHidden: Boolean,
        private val newHidden: Boolean
    ) {
        fun getUpdate(): Boolean {
            return update
        }

        fun getOldHidden(): Boolean {
            return oldHidden
        }

        fun getNewHidden(): Boolean {
            return newHidden
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MergeResult) return false
            if (update != other.update) return false
            if (oldHidden != other.oldHidden) return false
            if (newHidden != other.newHidden) return false

            return true
        }

        /**
         * Folds the flags as bits with factor 31; update true, oldHidden false, newHidden true
         * gives 1, then 31, then 962.
         */
        override fun hashCode(): Int {
            var result = if (update) 1 else 0
            result = 31 * result + (if (oldHidden) 1 else 0)
            result = 31 * result + (if (newHidden) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "MergeResult(update=$update, oldHidden=$oldHidden, newHidden=$newHidden)"
        }


    }
}
