/*
 * Applies JSON camera commands from a page to the camera currently held by CameraManager, and
 * reports results back to the page on the main thread. handleCommand parses the command and gives
 * up with false unless the manager has a camera or a flag is set for the command's webview. It
 * then dispatches on "cname". The frameSize, devicePosition and flash branches first clamp their
 * value to a fixed set and store it in the webview's extras, and apply it to the camera only while
 * that webview's flag is unset. invokeCallback wraps an errMsg into JSON and hands it to the
 * page's callback handler.
 */
package com.syvonix.lib.applet.camera5

import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.realistic.CameraSwitch
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONException
import org.json.JSONObject

class CameraCommandHandler(private val page: PageCore) {
    /**
     * Lazy, so the manager for page.host is looked up on the first command rather than at
     * construction.
     */
    private val cameraManager by lazy { CameraManager.getInstance(page.host) }

    @Throws(JSONException::class)
    fun handleCommand(command: String?, callbackId: String?): Boolean {
        // A null command is rejected without parsing, but malformed JSON throws JSONException to
        // the caller.
        command ?: return false
        val json = JSONObject(command)
        // optInt yields 0 when the key is missing, so a command without webviewId targets webview
        // 0; a missing cname yields an empty string, which reaches the else branch and returns
        // false.
        val webviewId = json.optInt("webviewId")
        val cName = json.optString("cname")

        val cameraMap = cameraManager.hasCamera() || cameraManager.getFlag(webviewId)
        if (!cameraMap) return false

        when (cName) {
            "updateTCCamera" -> {
                val hide = json.optBoolean("hide", false)
                // The flag records the hidden state; the other branches read it to decide whether
                // to touch the camera.
                cameraManager.setFlag(webviewId, hide)
                if (hide) {
                    cameraManager.getCurrentCamera()?.pause()
                } else {
                    cameraManager.getCurrentCamera()?.resume()
                }
            }
            "frameSize" -> {
                var data = json.optString("frameSize", "medium")
                // Unknown sizes fall back, e.g. "huge" becomes "medium".
                if (data !in listOf("small", "medium", "large")) {
                    data = "medium"
                }
                // The value is stored before the flag check, so extras keep it even when the
                // camera is not updated.
                cameraManager.getExtra(webviewId)?.put("frameSize", data)
                if (cameraManager.getFlag(webviewId)) {
                    // While hidden, the command counts as unhandled and no callback is sent.
                    return false
                }
                if (data.isNotEmpty()) {
                    cameraManager.getCurrentCamera()?.setFrameSize(data)
                    val errMsg = "updateCamera:ok"
                    invokeCallback(callbackId, errMsg)
                }
            }
            "devicePosition" -> {
                var data = json.optString("data", "back")
                if (data !in listOf("front", "back")) {
                    data = "back"
                }
                cameraManager.getExtra(webviewId)?.put("devicePosition", data)
                if (cameraManager.getFlag(webviewId)) {
                    return false
                }
                // The switch happens only if the current camera is a CameraSwitch, but the page is
                // told ok either way.
                val camera = cameraManager.getCurrentCameraAs<CameraSwitch>()
                if (camera != null) {
                    if (data == "front") {
                        // The second id is used for the front camera and the first for the back,
                        // the same pairing openCamera uses.
                        camera.switchCamera(camera.getCameraIds().second)
                    } else {
                        camera.switchCamera(camera.getCameraIds().first)
                    }
                }
                invokeCallback(callbackId, "updateCamera:ok")
            }
            "flash" -> {
                var data = json.optString("data", "auto")
                if (data !in listOf("on", "off", "auto", "torch")) {
                    data = "auto"
                }
                // Without an Int camera id the command is unhandled and nothing is stored.
                val cameraId = cameraManager.getCurrentCamera()?.getCameraId() as? Int ?: return false
                // The per-camera hide params take the flash mode even while hidden.
                cameraManager.getHideParams(cameraId).flash = data
                cameraManager.getExtra(webviewId)?.put("flash", data)
                if (!cameraManager.getFlag(webviewId)) {
                    cameraManager.getCurrentCamera()?.setFlashMode(data)
                    invokeCallback(callbackId, "updateCamera:ok")
                } else {
                    // Unlike the other branches, a hidden webview still gets a reply, reporting
                    // fail, and the command counts as handled.
                    invokeCallback(callbackId, "updateCamera:fail")
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * The reply is posted to the main thread, and block runs after errMsg is set, so it can add
     * fields or overwrite errMsg.
     */
    fun invokeCallback(callbackId: String?, errMsg: String, block: (JSONObject.() -> Unit)? = null) {
        MainThreadHandler.getHandler().post {
            val result = JSONObject()
            result.put("errMsg", errMsg)
            block?.invoke(result)
            page.invokeCallbackHandler(callbackId, result.toString())
        }
    }
}
