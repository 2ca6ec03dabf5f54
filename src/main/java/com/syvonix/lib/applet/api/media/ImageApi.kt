/*
 * Routes seven image events from a Host to an ImageModuleHandler, which does the actual work. The
 * handler is created lazily, and its Lazy is kept as a separate field so onDestroy can tell
 * whether it was ever built. Only saveImageToPhotosAlbum asks for a scope before it runs.
 * editImage and cropImage both call the handler's editImage, with "unFixedCrop" and "fixedCrop" as
 * the event. Activity results are forwarded to the handler, which finishes the pending request.
 */
package com.syvonix.lib.applet.api.media

import android.content.Intent
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApiHandler.ApiCallback
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import java.util.Objects
import org.json.JSONObject

class ImageApi(private val host: Host) : ApiHandler(host.activity) {

    /**
     * Kept as a Lazy object rather than only a delegate so that onDestroy can call isInitialized.
     */
    private val imageModuleHandlerLazy = lazy {
        ImageModuleHandler(host = host)
    }

    private val imageModuleHandler by imageModuleHandlerLazy

    override fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiCallback) {

        FLog.d("ImageModule", "invoke event=$event param=$param callback=$callback")

        // A null param returns without invoking the callback, so the caller gets no reply.
        if (param == null) {
            return
        }

        when (event) {
            "chooseImage" -> {
                chooseImage(event, param, callback)
            }
            "previewImage" -> {
                // Every branch except chooseImage casts the ApiCallback to ICallback. The cast
                // throws ClassCastException if the callback does not implement it.
                previewImage(param, callback as ICallback)
            }
            "previewMedia" -> {
                previewMedia(param, callback as ICallback)
            }
            "compressImage" -> {
                compressImage(param, callback as ICallback)
            }
            "saveImageToPhotosAlbum" -> {
                saveImageToPhotosAlbum(event, param, callback as ICallback)
            }
            "editImage" -> {
                cropImageByType("unFixedCrop", param, callback as ICallback)
            }
            "cropImage" -> {
                cropImageByType("fixedCrop", param, callback as ICallback)
            }
            else -> callback.onFail()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "chooseImage",
            "previewImage",
            "previewMedia",
            "compressImage",
            "saveImageToPhotosAlbum",
            "editImage",
            "cropImage"
        )
    }

    private fun saveImageToPhotosAlbum(event: String, param: JSONObject, callback: ICallback) {
        // requireNonNull throws if the handler has no context. The scope manager is built for this
        // applet's appId.
        val scopeManager = AppletScopeManager(Objects.requireNonNull(context), host.appId)
        val request = ScopeRequest()
        request.addScope("scope.writePhotosAlbum")
        // The lambda receives whether the scope was granted. If it was, the handler gets the scope
        // manager and request to complete authorization. If not, the denial is recorded for
        // scope.writePhotosAlbum before authDeny reports it under the event name.
        scopeManager.requestScope(host, request) {
            if (it) {
                imageModuleHandler.authorizeAndRun(event, param, scopeManager, request, callback)
            } else {
                scopeManager.authResultCallback("scope.writePhotosAlbum", false)
                callback.authDeny(event)
            }
        }
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImage(param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewMedia(param, callback)
    }

    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.compressImage(param, callback)
    }

    /**
     * The event passed on is the crop type, not the API name the caller used.
     */
    private fun cropImageByType(event: String, param: JSONObject, callback: ICallback) {
        imageModuleHandler.editImage(event, param, callback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        // A null callback returns without forwarding the result to the handler.
        imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback ?: return)
    }

    private fun chooseImage(event: String, param: JSONObject, callback: ApiCallback) {
        FLog.d("ImageModule", "chooseImage param=$param")
        imageModuleHandler.chooseImage(event, param, callback)
    }

    override fun onDestroy() {
        // Returning early avoids creating the handler only to destroy it.
        if (!imageModuleHandlerLazy.isInitialized()) {
            return
        }
        imageModuleHandler.onDestroy()
    }

}
