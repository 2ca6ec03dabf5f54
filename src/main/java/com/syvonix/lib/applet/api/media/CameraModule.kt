package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApiHandler.ApiCallback
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera2.CameraDevice
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.camera.CameraFrameDispatcher
import com.syvonix.lib.applet.media.compress.CompressConfig
import com.syvonix.lib.applet.media.compress.VideoCompressor
import com.syvonix.lib.applet.media.retriever.MediaRetrieverUtils
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.ext.isNotTrue
import com.syvonix.lib.applet.modules.ext.isTooShort
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class CameraModule(private val host: Host) : ApiHandler(host.activity) {

    /**
     * Holds the running video compression so onDestroy can cancel it; its onCancel and onFinish
     * callbacks set it back to null.
     */
    private var task: AsyncTask<*, *, *>? = null
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * startFrameListener, stopFrameListener and removeFrameListener all use this one instance, so
     * at most one frame listener is active per module.
     */
    private val frameDispatcher = CameraFrameDispatcher(host, "cameraFrameListenerStart")
    private val cameraManager by lazy {
        CameraManager.getInstance(host)
    }

    /**
     * Lazy, so the same object is added in startFrameListener and removed in stopFrameListener; a
     * new instance on each call would leave the earlier one registered.
     */
    private val previewCallback by lazy {
        object : CameraDevice.PreviewCallback {

            override fun onPreviewFrame(device: CameraDevice<*>, data: ByteArray, width: Int, height: Int) {
                // Frames that arrive after the camera is gone are dropped.
                if (!cameraManager.hasCamera()) return
                frameDispatcher.pushFrame(data, width, height)
            }
        }
    }

    /**
     * Built from the app config on first use, which is the first photo or recording.
     */
    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(context, host.appConfig)
    }

    private fun startFrameListener(params: JSONObject, callback: ICallback?) {
        // A second start while the dispatcher runs fails instead of registering the preview
        // callback twice.
        if (frameDispatcher.isStarted()) {
            callback?.onFail()
        } else {
            // getInt throws JSONException when "webviewId" is missing or not numeric, so such a
            // call stops here before the dispatcher starts.
            params.getInt("webviewId")
            frameDispatcher.start()

            // With no current camera, the dispatcher still starts and success is reported, but no
            // frames arrive.
            cameraManager.getCurrentCamera()?.apply {
                addPreviewCallback(previewCallback)
            }
            callback?.onSuccess(apiOk("startCameraFrameListener"))
        }
    }

    /**
     * Stops without checking state, so calling it when no listener runs still reports success.
     */
    private fun stopFrameListener(params: JSONObject, callback: ICallback?) {
        params.getInt("webviewId")
        cameraManager.getCurrentCamera()?.apply {
            removePreviewCallback(previewCallback)
        }

        frameDispatcher.stop()
        callback?.onSuccess(apiOk("stopCameraFrameListener"))
    }

    private fun removeFrameListener(params: JSONObject, callback: ICallback?) {
        // The whole result comes from fetchFrame through the callback.
        frameDispatcher.fetchFrame(callback)
    }

    /**
     * The checks run in order: a camera exists, CAMERA permission is granted, and the current
     * camera's isSupported() is false. Any failed check ends the call.
     */
    private fun takePhoto(params: JSONObject, callback: ICallback?) {
        if (!cameraManager.hasCamera()) {
            callback?.onFail()
        } else if (!context.isPermissionGranted("android.permission.CAMERA")) {
            callback?.onFail()
        } else {
            cameraManager.getCurrentCamera()?.run {
                // When isSupported() is true, the call is rejected with the 'scanCode' mode
                // message and capture never starts.
                if (isSupported()) {
                    callback?.onFail(apiFail("takePhoto", "Not allow to invoke takePhoto in 'scanCode' mode"))
                    return
                }
            }

            // getJSONObject and getString throw when "data" or "quality" is absent.
            val quality = params.getJSONObject("data").getString("quality")

            // Resolved before capture so the result callback writes into this directory.
            val dir = tempDirProvider.dirForWrite
            cameraManager.getCurrentCamera()?.captureBitmap(object : CameraDevice.ResultCallback<Bitmap> {
                override fun onSuccess(bitmap: Bitmap) {
                    // The "tmp_" prefix plus a millisecond timestamp names the photo inside the
                    // temp dir.
                    val file = File(dir, "tmp_${System.currentTimeMillis()}.jpg")
                    val fos = FileOutputStream(file)
                    // The quality string maps to a JPEG level: "high" gives 80, "original" 100,
                    // "low" 20, and any other value 40.
                    val compressQuality = when (quality) {
                        "high" -> 80
                        "original" -> 100
                        "low" -> 20
                        else -> 40
                    }
                    // On a compress or flush error, the failure is posted and the success post is
                    // skipped; finally still closes the stream.
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos)
                        fos.flush()
                    } catch (e: Exception) {
                        mainHandler.post { callback?.onFail() }
                        return
                    } finally {
                        fos.close()
                    }

                    val path = "finfile://${file.name}"
                    mainHandler.post {
                        callback?.onSuccess(JSONObject().also {
                            it.put("errMsg", "takePhoto:ok")
                            it.put("tempImagePath", path)
                        })
                    }
                }

                override fun onError(e: Throwable) {
                    // Unlike the success path, this failure is not posted through mainHandler.
                    callback?.onFail()
                }
            })
        }
    }

    /**
     * event is the cname from onInvokeAsync. scopeManager and request are the ones used for the
     * scope request there, so permission results are reported against the same scope list.
     */
    private fun startRecord(event: String, param: JSONObject, scopeManager: AppletScopeManager, request: ScopeRequest, callback: ICallback?) {
        if (!cameraManager.hasCamera()) {
            FLog.d("CameraModule", "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        // Same scan-mode guard as takePhoto, with the caller's event name in the message.
        if (cameraManager.getCurrentCamera()?.isSupported() == true) {
            callback?.onFail(apiFail(event, "Not allow to invoke startRecord in 'scanCode' mode"))
            return
        }

        // isAvailable() true is treated as a recording in progress, so a second start is refused
        // with "is recording".
        if (cameraManager.getCurrentCamera()?.isAvailable() == true) {
            FLog.d("CameraModule", "startRecord fail(Already recording)")
            callback?.fail("is recording")
            return
        }

        // onGranted runs when permission is granted, onDenied on denial, and onDisallowByApplet
        // when the applet disallows it. All three report the scope result.
        askForPermissions(context as Activity, "android.permission.CAMERA", "android.permission.RECORD_AUDIO").onGranted {
            // Each of the three outcomes reports against the first scope in the request only;
            // first() would throw on an empty list.
            val scope = request.requestScopeList.first().scope
            scopeManager.authResultCallback(scope, true)
            val dir = tempDirProvider.dirForWrite
            // The recording target is named by a millisecond timestamp with an .mp4 extension.
            val file = File(dir, System.currentTimeMillis().toString() + ".mp4")
            // saveWithMeta receives the file and the whole request params, and success is reported
            // as soon as the call returns.
            cameraManager.getCurrentCamera()?.saveWithMeta(file, param)
            callback?.onSuccess(JSONObject().also {
                it.put("errMsg", "startRecord:ok")
            })
        }.onDenied {
            val scope = request.requestScopeList.first().scope
            scopeManager.authResultCallback(scope, false)
            callback?.onFail(apiFail(event, "camera unauthorized, auth deny"))
        }.onDisallowByApplet {
            val scope = request.requestScopeList.first().scope
            scopeManager.authResultCallback(scope, false)
            callback?.disableAuthorized(event)
        }.go()
    }

    /**
     * Uses the same camera and scan-mode guards as startRecord, but refuses with "is not
     * recording" when isAvailable() is not true.
     */
    private fun stopRecord(params: JSONObject, callback: ICallback?) {
        if (!cameraManager.hasCamera()) {
            FLog.d("CameraModule", "stopRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        if (cameraManager.getCurrentCamera()?.isSupported() == true) {
            FLog.d("CameraModule", "stopRecord fail(ScanMode)")
            callback?.onFail(apiFail("cameraContextInvoke", "Not allow to invoke stopRecord in 'scanCode' mode"))
            return
        }

        if (cameraManager.getCurrentCamera()?.isAvailable().isNotTrue()) {
            FLog.d("CameraModule", "stopRecord fail(Not recording)")
            callback?.fail("is not recording")
            return
        }

        // A missing "data", a missing "compressed" or a non-boolean value all fall back to false
        // instead of failing.
        val compressed = try {
            params.getJSONObject("data").getBoolean("compressed")
        } catch (e: Throwable) {
            false
        }

        // Shared by the plain and compressed paths. It builds a thumbnail, renames the video and
        // posts the result. A missing file returns silently, so the callback is never called in
        // that case.
        fun onRecordFinished(file: File) {
            if (!file.exists()) return

            val metaRetriever = MediaMetadataRetriever()
            var thumbPath: String? = null
            try {
                metaRetriever.setDataSource(file.absolutePath)

                // Time 0 µs asks for the first frame. A null frame means no thumbnail, and
                // tempThumbPath is then left out of the result.
                metaRetriever.getFrameAtTime(0L)?.let { bitmap ->
                    val thumbFile = File(file.parentFile, "tmp_thumb_${file.name.replace(".mp4", ".jpg")}")
                    val fos = FileOutputStream(thumbFile)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                    fos.flush()
                    fos.close()
                    // Recycled once written, since the bitmap is not returned.
                    bitmap.recycle()
                    thumbPath = "finfile://${thumbFile.name}"
                }
            } catch (e: Exception) {
                // Any retriever or write error fails the call before the video is renamed.
                mainHandler.post { callback?.onFail() }
                return
            } finally {
                // In finally, so the retriever is released on the success and error paths alike.
                MediaRetrieverUtils.releaseRetriever(metaRetriever)
            }
            val fileName = file.name
            val tempFile = File(file.parentFile, "tmp_$fileName")
            // Adds a "tmp_" prefix: "cps-123.mp4" becomes "tmp_cps-123.mp4", and the returned
            // videoPath uses the new name.
            file.renameTo(tempFile)
            val videoPath = "finfile://${tempFile.name}"

            mainHandler.post {
                callback?.onSuccess(JSONObject().also {
                    it.put("errMsg", "stopRecord:ok")
                    if (thumbPath != null) {
                        it.put("tempThumbPath", thumbPath)
                    }
                    it.put("tempVideoPath", videoPath)
                })
            }
        }

        // This camera call delivers the recorded video to onSuccess as a File, or a Throwable to
        // onError.
        cameraManager.getCurrentCamera()?.takePhoto(object : CameraDevice.ResultCallback<File> {
            override fun onSuccess(file: File) {
                // Files rejected by isTooShort fail with "record time too short" and skip
                // compression and the thumbnail.
                if (file.isTooShort()) {
                    mainHandler.post {
                        callback?.onFail(apiFail("stopRecord", "record time too short"))
                    }
                    return
                }

                if (compressed) {
                    // The compressed copy goes next to the source with a "cps-" prefix, and
                    // onRecordFinished then works on that copy.
                    val dest = File(file.parentFile, "cps-${file.name}")
                    val compressConfig = CompressConfig.create(file.absolutePath, dest.absolutePath)
                    // Stored so onDestroy can cancel it; onCancel and onFinish set it back to
                    // null.
                    task = VideoCompressor.compressAsync(context, compressConfig)
                            .onSuccess { _ -> onRecordFinished(dest) }
                            .onError {
                                // These compression failures call the callback directly rather
                                // than through mainHandler.
                                callback?.onFail()
                            }
                            .onCancel {
                                callback?.onFail()
                                task = null
                            }
                            .onFinish {
                                // Deletes the uncompressed source once compression finishes.
                                file.delete()
                                task = null
                            }
                            .start()
                } else {
                    onRecordFinished(file)
                }
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                val msg = e.message
                mainHandler.post {
                    // An error whose message is exactly "Not recording" is reported as "record
                    // time too short"; any other error gives a plain failure.
                    if (msg != null && msg == "Not recording") {
                        callback?.fail("record time too short")
                    } else {
                        callback?.onFail()
                    }
                }
            }
        })
    }

    private fun setZoom(params: JSONObject, callback: ICallback?) {
        // optString returns an empty string when "event" is absent, so event is "" in that case.
        val event = params.optString("event") ?: ""
        if (!cameraManager.hasCamera()) {
            FLog.d("CameraModule", "startRecord fail(No working camera)")
            callback?.onFail()
            return
        }

        // Zoom defaults to 1.0 when "data" or "zoom" is absent and is clamped to at least 1.0. For
        // example, 0.5 becomes 1.0 and 2.5 stays 2.5.
        val zoom = (params.optJSONObject("data")?.optDouble("zoom", 1.0)?.toFloat() ?: 1.0F).coerceAtLeast(1.0f)

        askForPermissions(context as Activity, "android.permission.CAMERA")
                .onGranted {
                    // The camera's computed scale, not the requested zoom, is returned. With no
                    // current camera it is null, and org.json's put with null removes the "zoom"
                    // key.
                    val realScale = cameraManager.getCurrentCamera()?.computeScale(zoom)
                    callback?.onSuccess(apiOk(event).put("zoom", realScale))
                }
                .onDenied {
                    callback?.unauthorized(event, it)
                }
                .onDisallowByApplet {
                    callback?.disableAuthorized(event)
                }
                .go()
    }

    /**
     * Callbacks come either directly or from scope and permission results; no path here retries. A
     * missing cname becomes an empty string, which reaches the final else branch and only logs.
     */
    override fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiCallback) {
        FLog.d("CameraModule", "onInvokeAsync event=$event param=$param")
        // A null event or param returns without calling the callback.
        event ?: return
        param ?: return
        val cname = param.optString("cname") ?: return

        val webviewId = param.optInt("webviewId")
        // removeCamera clears the hidden flag and the stored hide params for its webview first, so
        // the hidden check below never blocks it.
        if (cname == "removeCamera") {
            cameraManager.setFlag(webviewId, false)
            cameraManager.removeHideParams(webviewId)
        } else {
            // While the camera is hidden, no other command is handled
            if (cameraManager.getFlag(webviewId)) {
                // takePhoto and startRecord get an explicit failure message; every other command
                // returns without calling the callback.
                when (cname) {
                    "takePhoto", "startRecord" -> {
                        callback.onFail(JSONObject().also {
                            it.put("errMsg", "Not allow to invoke $cname if camera is hidden.")
                        })
                        return
                    }
                    else -> return
                }
            }
        }

        // The !! throws if context is null.
        val scopeManager = AppletScopeManager(context!!, host.appId)

        // If either scope bean is missing, every command returns without a callback, including
        // those that need only the camera scope.
        val cameraScope = AppletScopeBean.getBean("scope.camera") ?: return
        val recordScope = AppletScopeBean.getBean("scope.record") ?: return
        when (cname) {
            "setZoom" -> {
                setZoom(param, callback)
            }
            "startRecord" -> {
                val request = ScopeRequest()
                request.addScope(cameraScope)
                request.addScope(recordScope)
                // Recording needs both scopes. On refusal, the camera scope is checked first, so
                // its message wins when both are refused; if both read as allowed, no callback is
                // sent.
                scopeManager.requestScope(host, request) { isAllowed ->
                    if (isAllowed) {
                        startRecord(cname, param, scopeManager, request, callback)
                    } else {
                        if (!scopeManager.isAllowed(cameraScope)) {
                            scopeManager.authResultCallback(cameraScope.scope, false)
                            callback.onFail(apiFail(cname, "camera unauthorized, auth deny"))
                        } else if (!scopeManager.isAllowed(recordScope)) {
                            scopeManager.authResultCallback(recordScope.scope, false)
                            callback.onFail(apiFail(cname, "microphone unauthorized, auth deny"))
                        }
                    }
                }
            }
            "stopRecord" -> {
                val request = ScopeRequest()
                request.addScope(cameraScope)
                // Stopping needs only the camera scope, and the result is reported only on
                // refusal.
                scopeManager.requestScope(host, request) { isAllowed ->
                    if (isAllowed) {
                        stopRecord(param, callback)
                    } else {
                        scopeManager.authResultCallback(cameraScope.scope, false)
                        callback.onFail(apiFail(cname, "camera unauthorized, auth deny"))
                    }
                }
            }
            "removeCamera" -> {
                val pageId = param.optInt("webviewId")
                // A null anywhere in the page, pageCore or cameraLayout chain counts as failure.
                val result = host.currentPage?.pageCore?.cameraLayout?.removeCamera(pageId)
                if (result == true) {
                    callback.onSuccess(JSONObject().also { it.put("errMsg", "removeCamera:ok") })
                } else {
                    // Failure is reported through onSuccess, carried only in errMsg.
                    callback.onSuccess(JSONObject().also { it.put("errMsg", "removeCamera:fail") })
                }
            }
            "cameraFrameListenerRemove" -> {
                removeFrameListener(param, callback)
            }
            "cameraFrameListenerStart" -> {
                val request = ScopeRequest()
                request.addScope(cameraScope)
                scopeManager.requestScope(host, request) { isAllowed ->
                    scopeManager.authResultCallback(cameraScope.scope, isAllowed)
                    if (isAllowed) {
                        startFrameListener(param, callback)
                    } else {
                        callback.onFail(apiFail(cname, "camera unauthorized, auth deny"))
                    }
                }
            }
            "cameraFrameListenerStop" -> {
                // Stopping frames needs no scope check.
                stopFrameListener(param, callback)
            }
            "takePhoto" -> {
                val request = ScopeRequest()
                request.addScope(cameraScope)
                scopeManager.requestScope(host, request) { isAllowed ->
                    scopeManager.authResultCallback(cameraScope.scope, isAllowed)
                    if (isAllowed) {
                        takePhoto(param, callback)
                    } else {
                        callback.onFail(apiFail(cname, "camera unauthorized, auth deny"))
                    }
                }
            }
            else -> {
                FLog.d("CameraModule", "invoke event=$event param=$param")
            }
        }
    }

    /**
     * The only API name this handler registers; every command arrives through it and is told apart
     * by cname.
     */
    override fun apis(): Array<String> = arrayOf("cameraContextInvoke")

    override fun onDestroy() {
        super.onDestroy()
        task?.apply {
            // cancel(true) lets the compression task be interrupted if it is running.
            cancel(true)
            task = null
        }
        // Stopped after the task is cancelled, so no frames are dispatched once the module is
        // destroyed.
        frameDispatcher.stop()
    }
}
