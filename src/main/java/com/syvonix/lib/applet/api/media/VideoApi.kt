/*
 * Exposes video operations to applet code: invoke routes each event name listed by apis() to a
 * handler that reports through an ICallback. Choosing a video opens a media picker, the system
 * gallery or camera capture; gallery and camera results come back through onActivityResult, and
 * every choose path ends in prepareVideo on the single-thread executor, which copies or compresses
 * the video into the temp directory and reports its path, cover and metadata. The compressed field
 * is shared state that each choose path writes before prepareVideo reads it. One lazily created
 * MediaMetadataRetriever serves prepareVideo and is released in onDestroy, while getVideoInfo
 * opens and releases its own.
 */
package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.file.FileSystemManager
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.capture.core.CameraCaptureBuilder
import com.syvonix.lib.applet.camera.capture.core.result.PhotoResultParser
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.ActivityWindowUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.PermissionConfig
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import com.syvonix.lib.applet.media.compress.CompressConfig as VideoCompressConfig
import com.syvonix.lib.applet.media.compress.VideoCompressor
import com.syvonix.lib.applet.utils.AsyncChain
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.MediaPickerHelper
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.LoadingDialog
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Bound to one host's activity; the temp and store directories, the app config, the executor and
 * the loading dialog all belong to that host and end with onDestroy.
 */
class VideoApi(private val hostRef: Host) : BaseApi(hostRef.activity) {
    private val activity = hostRef.activity
    private val contentResolver = activity.contentResolver
    /**
     * Runs prepareVideo off the thread that delivered the picker or activity result, one task at a
     * time; after onDestroy shuts it down, further execute calls are rejected.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Written only by the camera result branch and read back by the task it schedules.
     */
    private var fileInfo: FileInfo? = null
    /**
     * Kept as a Lazy so onDestroy can check isInitialized and release the retriever only if
     * prepareVideo created it, instead of creating one just to release it.
     */
    private val retrieverDelegate = lazy {
        MediaMetadataRetriever()
    }
    private val retriever: MediaMetadataRetriever by retrieverDelegate
    /**
     * Maps rotation metadata in degrees to a direction word; getVideoInfo uses it only to decide
     * whether width and height are swapped, e.g. "90" maps to "right", which swaps.
     */
    private val orientationMap: Map<String, String> by lazy {
        mapOf("0" to "up", "90" to "right", "180" to "down", "270" to "left")
    }
    /**
     * Read lazily from the host so the config is fetched only when a handler first needs it.
     */
    private val appConfig: AppConfig by lazy { hostRef.appConfig }

    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(activity, appConfig)
    }

    /**
     * Only previewVideo uses this, passing its writable directory to the media viewer.
     */
    private val storeDirProvider: AppletStoreDirProvider by lazy {
        AppletStoreDirProvider.createByAppConfig(activity, appConfig)
    }

    /**
     * Every name here has a branch in invoke; a name missing from either side is never handled.
     */
    override fun apis(): Array<String> = arrayOf(
        "chooseVideo",
        "previewVideo",
        "saveVideoToPhotosAlbum",
        "compressVideo",
        "exitPictureInPicture",
        "getVideoInfo"
    )

    /**
     * Unknown event names fall through the when without calling the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param")
        when (event) {
            "exitPictureInPicture" -> exitPictureInPicture(callback)
            "chooseVideo" -> chooseVideo(event, param, callback)
            "previewVideo" -> previewVideo(param, callback)
            "saveVideoToPhotosAlbum" -> {
                // The !! throws if the base context is null, before any scope request is made.
                val appindsScopeManager = AppletScopeManager(getContext()!!, hostRef.appId)
                val scopeRequest = ScopeRequest()
                scopeRequest.addScope("scope.writePhotosAlbum")
                // The scope result arrives through the lambda; on pass, saveVideoToAlbum still
                // asks for storage permission, and on refusal the scope is reported as denied and
                // the call fails through authDeny.
                appindsScopeManager.requestScope(
                    hostRef,
                    scopeRequest,
                    { pass ->
                        if (pass) {
                            saveVideoToAlbum(event, param, appindsScopeManager, scopeRequest, callback)
                        } else {
                            appindsScopeManager.authResultCallback("scope.writePhotosAlbum", false)
                            authDeny(callback, event)
                        }
                    }
                )
            }
            "compressVideo" -> compressVideo(param, callback)
            "getVideoInfo" -> getVideoInfo(param, callback)
        }
    }

    /**
     * Handles results of flows started with REQUEST_CHOOSE_VIDEO or REQUEST_RECORD_VIDEO. Without
     * a callback nothing can be reported, so the result is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback?) {
        callback ?: return
        // Any non-OK result, such as the user backing out of the gallery or camera, is reported as
        // a cancel rather than a plain failure.
        if (resultCode != Activity.RESULT_OK) {
            cancelAsFail(callback)
            return
        }

        when (requestCode) {
            REQUEST_CHOOSE_VIDEO -> {
                if (intent == null) {
                    callback.onFail()
                    return
                }

                var uri: Uri?
                val clipData = intent.clipData
                // Multi-select results arrive in clipData and single picks in intent.data; only
                // the first non-null clip item is used, so of three returned videos only the first
                // is prepared.
                if (clipData != null) {
                    val count = clipData.itemCount
                    if (count < 1) {
                        callback.onFail()
                        return
                    }

                    var item: ClipData.Item? = null
                    for (i in 0 until count) {
                        item = clipData.getItemAt(i)
                        if (item != null) {
                            break
                        }
                    }

                    if (item == null) {
                        callback.onFail()
                        return
                    }

                    uri = item.uri
                } else {
                    uri = intent.data
                }

                // The resolved path doubles as the file name; a null uri or an empty name fails
                // before any work is scheduled.
                val name = CommonFileUtils.getPath(activity, uri)
                if (uri == null || TextUtils.isEmpty(name)) {
                    callback.onFail()
                    return
                }
                // Names without an extension get one derived from the content
                val filename = if (name != null && !name.contains('.')) {
                    // For example, a name "clip" whose uri extension resolves to "mp4" becomes
                    // "clip.mp4"; a name that already holds a dot is kept as it is.
                    val extension = CommonFileUtils.getUriExtension(activity, uri)
                    "$name.$extension"
                } else {
                    name
                }
                val info = FileInfo(uri, filename)

                // The copy or compression in prepareVideo can take long, so it is handed to the
                // executor instead of running on the thread delivering the result.
                executor.execute {
                    prepareVideo(info, callback)
                }
            }
            REQUEST_RECORD_VIDEO -> {
                // Camera capture results carry the saved file's path; it is wrapped in a uri from
                // CommonFileUtils for reading and its absolute path is used as the name.
                val media = PhotoResultParser.getPhoto(intent)
                if (media == null) {
                    callback.onFail()
                    return
                }

                val originPath = media.path
                val uri = CommonFileUtils.getUriForFile(activity, File(originPath))
                // The task reads this field when it runs rather than a local copy taken here.
                fileInfo = FileInfo(uri, File(originPath).absolutePath)
                executor.execute {
                    prepareVideo(fileInfo!!, callback)
                }
            }
        }
    }

    /**
     * Dismisses any open loading dialog, stops the executor from accepting more work and releases
     * the shared retriever only if it was ever created.
     */
    override fun onDestroy() {
        dismissLoadingDialog()
        executor.shutdown()
        if (retrieverDelegate.isInitialized()) {
            retriever.release()
        }
    }

    /**
     * Routes by the sourceType array: a missing param, empty param or empty array fails; exactly
     * one entry chooses directly; two or more entries show a bottom sheet.
     */
    private fun chooseVideo(event: String, param: JSONObject?, callback: ICallback) {
        if (param == null || param.isEmpty()) {
            callback.onFail()
            return
        }

        val typesArray = param.optJSONArray("sourceType")
        val typeCount = typesArray?.length() ?: 0
        if (typeCount < 1) {
            callback.onFail()
            return
        }

        // With one entry only "album" goes to the album; any other value, e.g. ["camera"] or an
        // unexpected string, takes the camera path.
        if (typeCount == 1) {
            if ("album" == typesArray?.optString(0)) {
                chooseFromAlbum(event, param, callback)
            } else {
                chooseFromPicker(event, param, callback)
            }
            return
        }

        // Item ids are the array indexes and Cancel gets id typeCount; entries other than album or
        // camera add no row, so ["album","x"] shows Album and Cancel only.
        val items = ArrayList<MenuItem>()
        for (i in 0 until typeCount) {
            val type = typesArray?.optString(i)
            when (type) {
                "album" -> items.add(BottomSheetMenuItem(context, i, activity.getString(R.string.fin_applet_album), null))
                "camera" -> items.add(BottomSheetMenuItem(context, i, activity.getString(R.string.fin_applet_camera), null))
            }
        }
        items.add(BottomSheetMenuItem(context, typeCount, activity.getString(R.string.fin_applet_cancel), null))

        val style = ThemeModeUtil.getBottomSheetStyle(hostRef.finAppConfig.uiConfig, activity)
        BottomSheet.Builder(activity, style)
            .setMenuItems(items)
            .setListener(object : BottomSheetListener {
                // Marks that a row was handled, so a second selection is ignored and the dismiss
                // that follows a selection does not also report a cancel.
                private var executed: Boolean = false
                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, `object`: Any?) {
                    if (executed) {
                        return
                    }

                    // Rows are matched by displayed title rather than id, so the album, camera and
                    // cancel strings must differ from each other.
                    val title = menuItem.title.toString()
                    if (title == activity.getString(R.string.fin_applet_album)) {
                        chooseFromAlbum(event, param, callback)
                    } else if (title == activity.getString(R.string.fin_applet_camera)) {
                        chooseFromPicker(event, param, callback)
                    } else {
                        cancelAsFail(callback)
                    }
                    executed = true
                }

                override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {
                }

                // Closing the sheet without picking a row, e.g. by back press, reports a cancel.
                override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {
                    if (!executed) {
                        cancelAsFail(callback)
                    }
                }

            })
            .create().show()
    }

    /**
     * Loads the media picker handler by reflection. With an image engine delegate it asks for
     * video read permission, lets the handler choose, and prepares the first returned file on the
     * executor; otherwise it falls back to the system gallery.
     */
    private fun chooseFromAlbum(event: String, param: JSONObject, callback: ICallback) {
        // Any exception in this block, not only a missing picker class, leads to the gallery
        // fallback.
        try {
            val clazz = Class.forName("com.syvonix.mop.picker.MediaPickerAppletHandler")
            val constructor = clazz.getConstructor()
            val mediaPickerHandler = constructor.newInstance() as IMediaPickerAppletHandler
            if (mediaPickerHandler.hasImageEngineDelegate()) {
                val permissionConfigs = listOf("video")
                val permissionArray = PermissionConfig.getReadPermissionArray(activity, permissionConfigs)
                activity.askForPermissions(*permissionArray)
                    .onGranted {
                        mediaPickerHandler.chooseMedia(
                            activity, hostRef.appId, 1, false, permissionConfigs,
                            { _, files ->
                                if (files.isNullOrEmpty()) {
                                    callback.onFail()
                                } else {
                                    val info = files.first()
                                    // Set only once a file has arrived, just before prepareVideo
                                    // reads it on the executor.
                                    compressed = param.optBoolean("compressed")
                                    executor.execute {
                                        prepareVideo(info, callback)
                                    }
                                }
                            },
                            {
                                cancelAsFail(callback)
                            },
                            { permissions ->
                                unauthorized(callback, event, permissions)
                            }
                        )
                    }
                    .onDenied { permissions ->
                        unauthorized(callback, event, permissions)
                    }
                    .onDisallowByApplet {
                        disableAuthorized(callback, event)
                    }
                    .go()
            } else {
                chooseFromGallery(event, param, callback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            chooseFromGallery(event, param, callback)

        }
    }

    /**
     * Sets compressed before launching because the pick returns later through onActivityResult
     * with REQUEST_CHOOSE_VIDEO, where prepareVideo reads the field; the trailing lambda reports
     * apiFail for this event.
     */
    private fun chooseFromGallery(event: String, param: JSONObject, callback: ICallback) {
        compressed = param.optBoolean("compressed")
        MediaPickerHelper.pickVideo(
            activity,
            false,
            REQUEST_CHOOSE_VIDEO,
            callback,
            {
                callback.onFail(apiFail(event))
            }
        )
    }

    /**
     * Recording needs the camera scope and then the CAMERA and RECORD_AUDIO runtime permissions;
     * every refusal reports the scope as false to the manager before failing the call. maxDuration
     * is multiplied by 1000 for the builder, so the default 60 becomes 60000.
     */
    private fun chooseFromPicker(event: String, param: JSONObject, callback: ICallback) {
        val appId = hostRef.appId
        val appindsScopeManager = AppletScopeManager(activity, appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.camera")
        appindsScopeManager.requestScope(
            hostRef,
            scopeRequest,
            { pass ->
                if (pass) {
                    val camera = param.optString("camera", "back")
                    val maxDuration = param.optInt("maxDuration", 60)
                    compressed = param.optBoolean("compressed")
                    activity.askForPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                        .onGranted {
                            appindsScopeManager.authResultCallback("scope.camera", true)
                            val intent = CameraCaptureBuilder(activity)
                            intent.setMediaType("VIDEO")
                            // Only the exact string "front" passes true; any other value,
                            // including the default "back", passes false.
                            intent.setFrontCamera(camera == "front")
                            intent.setMaxDuration(maxDuration * 1000)
                            // The recording is saved into the temp directory and its result
                            // returns through onActivityResult under REQUEST_RECORD_VIDEO.
                            intent.setSavePath(tempDirProvider.dirForWrite.absolutePath)
                            intent.start(appId, REQUEST_RECORD_VIDEO, callback)
                        }
                        .onDenied { permissions ->
                            appindsScopeManager.authResultCallback("scope.camera", false)
                            unauthorized(callback, event, permissions)
                        }
                        .onDisallowByApplet {
                            appindsScopeManager.authResultCallback("scope.camera", false)
                            disableAuthorized(callback, event)
                        }
                        .go()
                } else {
                    appindsScopeManager.authResultCallback("scope.camera", false)
                    authDeny(callback, event)
                }
            }
        )
    }

    private fun saveVideoToAlbum(
        event: String,
        param: JSONObject?,
        manager: AppletScopeManager,
        scopeRequest: ScopeRequest,
        callback: ICallback,
    ) {
        val saveAction = {
            if (param == null || param.isEmpty()) {
                callback.onFail()
            } else {
                val filePath = param.optString("filePath")
                if (filePath.isNullOrEmpty()) {
                    callback.onFail()
                } else if (!filePath.startsWith("finfile://")) {
                    callback.onFail()
                } else {
                    val fetchFile = appConfig.getLocalFile(activity, filePath)
                    if (!fetchFile.exists()) {
                        callback.onFail()
                    } else {
                        val uri = Uri.fromFile(fetchFile)
                        val mimeType = CommonFileUtils.getMimeType(activity, uri)
                        if (mimeType.isNullOrEmpty() || !mimeType.startsWith("video/")) {
                            callback.onFail()
                        } else {
                            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            // Named by the current time in milliseconds with the source extension
                            // appended, so saves made in different milliseconds never collide.
                            val name = "${System.currentTimeMillis()}${CommonFileUtils.getExtension(filePath)}"
                            val saveFile = CommonFileUtils.copyToDir(
                                fetchFile.absolutePath,
                                dir.absolutePath,
                                name,
                                mimeType
                            )
                            // An empty result from copyToDir counts as a failed copy.
                            if (saveFile.isEmpty()) {
                                callback.onFail()
                            } else {
                                callback.onSuccess(null)
                            }
                        }
                    }
                }
            }
        }
        // invoke adds only scope.writePhotosAlbum to this request, so first() is that scope in
        // each of these three lambdas.
        val pass = {
            manager.authResultCallback(scopeRequest.requestScopeList.first().scope, true)
            saveAction.invoke()
        }
        ActivityWindowUtils.requestSavePermission(
            activity,
            pass,
            { permissions ->
                manager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                unauthorized(callback, event, permissions)
            },
            {
                manager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                disableAuthorized(callback, event)
            }
        )
    }

    /**
     * Copies (or compresses, if requested) the chosen video into the temp directory
     * and reports its path, a cover image, duration, size and dimensions.
     */
    private fun prepareVideo(fileInfo: FileInfo, callback: ICallback) {
        // Checked before launching so a missing uri or path fails without flashing the loading
        // dialog.
        val uri = fileInfo.uri
        val path = fileInfo.path
        if (uri == null || TextUtils.isEmpty(path)) {
            callback.onFail()
            return
        }
        AsyncChain.launch {
            // One random hash names both outputs, e.g. hash h gives tmp_h plus the source
            // extension for the video and tmp_h.png for the cover.
            val name = HashUtils.hash(UUID.randomUUID().toString())
            val fileName = "tmp_" + name + CommonFileUtils.getExtension(path!!)
            val dir = tempDirProvider.dirForWrite
            val file = File(dir, fileName)
            // The compressed flag picks transcoding through VideoCompressor or a plain stream copy
            // from the content resolver; both yield a success flag.
            val success = if (compressed) {
                VideoCompressor.compress(
                    context,
                    VideoCompressConfig.create(context, uri, file.absolutePath)
                ).success
            } else {
                CommonFileUtils.copyFile(contentResolver.openInputStream(uri), file.absolutePath)
            }
            // Fall back to the original file if the copy failed
            val tempFilePath = if (success) "finfile://$fileName" else "file:$path"
            // Metadata and the cover are read from the temp file, or from the original uri when
            // the copy failed.
            if (success) retriever.setDataSource(file.absolutePath) else retriever.setDataSource(activity, uri)
            // The frame may be null, in which case width and height report 0; otherwise they are
            // the full frame size, not the cover size.
            val frame = retriever.getFrameAtTime(-1L)
            val width = frame?.width.orZero()
            val height = frame?.height.orZero()
            // The cover is a quarter of the frame per side without filtering, e.g. 1920x1080
            // becomes 480x270; a frame under 4 pixels on a side scales to 0, createScaledBitmap
            // throws and the chain ends in onError.
            val bitmap = if (frame != null) Bitmap.createScaledBitmap(frame, width / 4, height / 4, false) else frame
            val coverName = "tmp_$name.png"
            CommonFileUtils.saveBitmap(File(dir, coverName), bitmap, Bitmap.CompressFormat.PNG, 50)
            val coverPath = "finfile://$coverName"
            val json = JSONObject()
            json.put("tempFilePath", tempFilePath)
            json.put("coverImagePath", coverPath)
            // Duration metadata is in milliseconds and integer division drops the remainder, e.g.
            // 65400 gives 65 seconds.
            json.put(
                "duration",
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt().orZero() / 1000
            )
            json.put("size", CommonFileUtils.getFileSize(file.absolutePath))
            json.put("width", width)
            json.put("height", height)
            json
        }
            .onStart {
                // The tip matches the work done: the compression tip when compressed is set, the
                // generic loading tip otherwise; onComplete dismisses it.
                showLoadingDialog(
                    if (compressed) R.string.fin_applet_compress_video_tip else R.string.fin_applet_loading_tip
                )
            }
            .onSuccess {
                callback.onSuccess(it)
            }
            .onError {
                it.printStackTrace()
                callback.onFail()
            }
            .onComplete {
                dismissLoadingDialog()
            }
            .start()
    }

    private fun compressVideo(param: JSONObject, callback: ICallback) {
        try {
            val src = param.getString("src")
            val qualityStr = param.optString("quality")

            val videoFile = if (src.startsWith("finfile://")) {
                val localFilePath = AbsAppletDirProvider.convertFinFilePath(context, appConfig, src)
                File(localFilePath)
            } else null
            if (videoFile == null || !videoFile.exists()) {
                callback.onFail(apiFail("compressVideo", "src path not be supported"))
                return
            }

            // The output name hashes the source's absolute path, so compressing the same source
            // again writes to the same temp file.
            val fileName = "tmp_${HashUtils.hash(videoFile.absolutePath)}.${videoFile.extension}"
            val tempVideoFile = File(tempDirProvider.dirForWrite, fileName)

            val builder: VideoCompressConfig.Builder
            if (!TextUtils.isEmpty(qualityStr)) {
                // Presets differ only in resolution scale and bitrate, all at 25 fps; an
                // unrecognized quality string gets the same settings as "high".
                builder = when (qualityStr) {
                    "low" -> {
                        VideoCompressConfig.qualityBuilder(videoFile.absolutePath)
                            .setResolutionScale(0.3f)
                            .setBitrate(650 * 1000)
                            .setFrameRate(25)
                    }
                    "medium" -> {
                        VideoCompressConfig.qualityBuilder(videoFile.absolutePath)
                            .setResolutionScale(0.5f)
                            .setBitrate(1000 * 1000)
                            .setFrameRate(25)
                    }
                    "high" -> {
                        VideoCompressConfig.qualityBuilder(videoFile.absolutePath)
                            .setResolutionScale(0.8f)
                            .setBitrate(1280 * 1000)
                            .setFrameRate(25)
                    }
                    else -> {
                        VideoCompressConfig.qualityBuilder(videoFile.absolutePath)
                            .setResolutionScale(0.8f)
                            .setBitrate(1280 * 1000)
                            .setFrameRate(25)
                    }
                }
            } else if (param.has("bitrate") || param.has("fps") || param.has("resolution")) {
                // Missing keys default to -1 so they count as unset; bitrate is multiplied by 1000
                // below, e.g. 800 becomes 800000.
                val bitrate = param.optInt("bitrate", -1)
                val fps = param.optInt("fps", -1)
                val resolution = param.optDouble("resolution", -1.0).toFloat()
                // Fails only when all three are unset or non-positive, e.g. bitrate 0 with fps 30
                // still compresses and changes only the frame rate.
                if (bitrate <= 0 && fps <= 0 && resolution <= 0f) {
                    callback.onFail(apiFail("compressVideo", "Invalid data"))
                    return
                }
                builder = VideoCompressConfig.builder(videoFile.absolutePath)
                if (bitrate > 0) {
                    builder.setBitrate(bitrate * 1000)
                }

                if (fps > 0) {
                    builder.setFrameRate(fps)
                }

                if (resolution > 0) {
                    builder.setResolutionScale(resolution)
                }
            } else {
                // With neither a preset nor explicit values the source itself is returned; size is
                // bytes divided by 1024 with the remainder dropped, e.g. 5000 bytes reports 4.
                val json = JSONObject()
                json.put("tempFilePath", "finfile://${videoFile.name}")
                json.put("size", videoFile.length() / 1024)

                callback.onSuccess(json)
                return
            }

            // check throws when the compressor reports no success, which routes to onError instead
            // of onSuccess.
            AsyncChain.launch { VideoCompressor.compress(getContext(), builder
                .setOutputPath(tempVideoFile.absolutePath)
                .build()
            ).also { check(it.success) { "compress failed" } } }
                .onStart {
                    showLoadingDialog(R.string.fin_applet_compress_video_tip)
                }
                .onSuccess {
                    val json = JSONObject()
                    json.put("tempFilePath", "finfile://${it.output.name}")
                    json.put("size", it.output.length() / 1024)
                    callback.onSuccess(json)
                }
                .onError {
                    callback.onFail(apiFail("compressVideo", it))
                }
                .onComplete {
                    dismissLoadingDialog()
                }
                .start()
        } catch (t: Throwable) {
            // Reached when reading params or building the config throws, e.g. a missing src makes
            // getString throw a JSONException.
            t.printStackTrace()
            callback.onFail(apiFail("compressVideo", t))
        }
    }

    /**
     * Resolves the url to something the media viewer can open, starts it with a single item, and
     * reports success as soon as the viewer is started.
     */
    private fun previewVideo(param: JSONObject?, callback: ICallback) {
        if (param == null || param.isEmpty()) {
            callback.onFail()
            return
        }

        var url = param.optString("url", "")
        if (TextUtils.isEmpty(url)) {
            FLog.w(TAG, "urls is null")
            callback.onFail()
            return
        }

        val autoplay = param.optBoolean("autoplay", false)

        if (url.startsWith("finfile://")) {
            val localFilePath = AbsAppletDirProvider.convertFinFilePath(activity, appConfig, url, true)
            if(localFilePath == null) {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }

            if (!File(localFilePath).exists()) {
                FLog.d(TAG, "The url($url) is not exists.")
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
            url = localFilePath
        } else if (!URLUtil.isNetworkUrl(url)) {
            // Local paths are resolved against the applet's pending source files
            val pendingFilePath = appConfig.getMiniAppSourcePendingFile(activity, url)
            // The run block returns from previewVideo when the pending file is missing, so url is
            // never null after this point.
            url = if (pendingFilePath.exists()) {
                pendingFilePath.absolutePath
            } else {
                null
            } ?: run {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
        }

        val type = 2
        val datas = ArrayList<MediaViewerData>()
        val data = MediaViewerData(type, url)
        data.autoPlay = autoplay
        data.isThumbnailFromVideo = true
        datas.add(data)

        IntentsKt.startMediaViewer(activity, hostRef.appId, datas, 0, storeDirProvider.dirForWrite.absolutePath, null)
        callback.onSuccess(null)
    }

    /**
     * Safe to call with no dialog open; clearing the field lets showLoadingDialog tell whether one
     * is showing.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Dismisses any previous dialog first, so repeated calls never stack dialogs and the field
     * holds at most one.
     */
    private fun showLoadingDialog(stringId: Int) {
        dismissLoadingDialog()
        loadingDialog = LoadingDialog(activity, hostRef.appConfig)
            .setTip(stringId)
        loadingDialog?.show()
    }

    /**
     * Reads metadata synchronously from a local file under a temp, store or user path, using its
     * own retriever released in finally. Network urls and other paths fail with "src path not be
     * supported".
     */
    private fun getVideoInfo(param: JSONObject?, callback: ICallback) {
        // 检查参数
        if (param != null) {
            if (!param.has("src")) {
                callback.onFail(
                    apiFail(
                        "getVideoInfo",
                        "getVideoInfo:fail parameter error: parameter.src should be String instead of Undefined"
                    )
                )
                return
            }
        }
        // With a null param the has check above is skipped and toString on null yields "null",
        // which is non-empty and goes on to the path checks.
        val src = param?.opt("src").toString()
        if (TextUtils.isEmpty(src)) {
            callback.onFail(apiFail("getVideoInfo", "src path not be supported"))
            return
        }
        if (URLUtil.isNetworkUrl(src)) {
            callback.onFail(apiFail("getVideoInfo", "src path not be supported"))
            return
        }
        if (!FileSystemManager.permissions.isTempPath(src) && !FileSystemManager.permissions.isStorePath(src) && !FileSystemManager.permissions.isUserPath(src)) {
            callback.onFail(apiFail("getVideoInfo", "src path not be supported"))
            return
        }
        val localFileAbsolutePath = appConfig.getLocalFileAbsolutePath(context, src)
        if (localFileAbsolutePath.isEmpty()) {
            callback.onFail(apiFail("getVideoInfo", "src path not be supported"))
            return
        }

        val file = File(localFileAbsolutePath)
        if (file.parentFile == null || !file.parentFile.exists() || !file.exists()) {
            callback.onFail(apiFail("getVideoInfo", "fail can‘t get info from video File"))
            return
        }

        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(localFileAbsolutePath)
            val resultInfo = JSONObject()
            // 视频宽高
            val degrees = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toString()
            var shouldExchange = false
            if (!TextUtils.isEmpty(degrees)) {
                val orientation = orientationMap[degrees]
                shouldExchange = orientation == "left" || orientation == "right"
            }
            resultInfo.put("orientation", "up")

            // 视频格式
            resultInfo.put(
                "type",
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            )
            // 视频时长
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toFloat()?.let {
                    // Locale.US keeps the decimal separator a dot so the formatted string parses
                    // back with toFloat; 65432 ms gives 65.4.
                    resultInfo.put(
                        "duration",
                        String.format(Locale.US, "%.1f", it / 1000F).toFloat()
                    )
                }
            // 视频大小(KB)
            resultInfo.put("size", (file.length() / 1024F).roundToInt())

            // 视频高度
            retriever.extractMetadata(if (shouldExchange) MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH else MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.let {
                resultInfo.put("height", it.toInt())
            } ?: resultInfo.put("height", 0)

            // 视频宽度
            retriever.extractMetadata(if (shouldExchange) MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT else MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.let {
                resultInfo.put("width", it.toInt())
            } ?: resultInfo.put("width", 0)

            // 视频帧率
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(localFileAbsolutePath)
                // Each video track with a frame rate key overwrites fps, so the last such track
                // wins; an IOException leaves fps unset and it becomes 0 below.
                for (trackIndex in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(trackIndex)
                    val mimeType = format.getString(MediaFormat.KEY_MIME) ?: ""
                    if (mimeType.startsWith("video")) {
                        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                            resultInfo.put(
                                "fps",
                                format.getInteger(MediaFormat.KEY_FRAME_RATE)
                            )
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                extractor.release()
            }
            if (!resultInfo.has("fps")) {
                resultInfo.put("fps", 0)
            }

            // 视频码率
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.let {
                // Bitrate metadata is in bits per second and integer division gives kbps, e.g.
                // 2500000 becomes 2500.
                resultInfo.put("bitrate", it.toInt() / 1000)
            }

            resultInfo.put("errMsg", "getVideoInfo:ok")

            callback.onSuccess(resultInfo)
        } catch (e: Throwable) {
            // Every throwable, including a NumberFormatException from toInt, becomes this one
            // generic failure.
            callback.onFail(apiFail("getVideoInfo", "can‘t get info from video File"))
        } finally {
            retriever.release()
        }
    }

    /**
     * Closes all picture-in-picture windows of this host when any is open; otherwise fails with a
     * fixed errMsg and errno.
     */
    private fun exitPictureInPicture(callback: ICallback) {
        val ret = JSONObject()
        if (PlayerWindowManager.isInPipMode(hostRef)) {
            PlayerWindowManager.closeAllPipMode(hostRef)
            ret.put("errMsg", "exitPictureInPicture:ok")
            ret.put("errno", 0)
            callback.onSuccess(ret)
        } else {
            ret.put("errMsg", "exitPictureInPicture:fail:not in picture in picture mode now")
            ret.put("errno", 1107007)
            callback.onFail(ret)
        }
    }

    companion object {
        private const val TAG = "VideoModule"
        /**
         * Distinct codes let onActivityResult tell gallery picks from camera recordings.
         */
        private const val REQUEST_CHOOSE_VIDEO = 1019
        private const val REQUEST_RECORD_VIDEO = 1020
    }

    /**
     * Only showLoadingDialog and dismissLoadingDialog write this field.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Written by each choose path before or at launch and read by prepareVideo when the result
     * arrives, so it holds the value from the most recent choose call.
     */
    private var compressed: Boolean = false
}
