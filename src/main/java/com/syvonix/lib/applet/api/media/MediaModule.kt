/*
 * Implements the "chooseMedia" applet API. It reads the request options from JSON, then picks
 * images or videos from an album or records them with the camera. The album path uses either a
 * picker handler loaded by reflection or the system picker, and the user may choose the source
 * from a bottom sheet. Camera and system-picker results come back through onActivityResult, and
 * the external handler returns its results through callbacks. Each route builds a list of FileInfo
 * and passes it to processResults on a single-thread executor. There every item is copied into the
 * applet temp dir, compressed when requested, and described in a JSON array. chooseMedia writes
 * per-request fields (count, compressImage, original) and processing reads them, so a new request
 * overwrites the settings of one still in flight.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.capture.core.CameraCaptureBuilder
import com.syvonix.lib.applet.camera.capture.core.result.PhotoResultParser
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.compress.CompressConfig
import com.syvonix.lib.applet.media.compress.VideoCompressor
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.compressImage
import com.syvonix.lib.applet.modules.ext.fixOrientationInFile
import com.syvonix.lib.applet.modules.ext.readOrientation
import com.syvonix.lib.applet.modules.ext.removeDots
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.PermissionConfig
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import com.syvonix.lib.applet.utils.AsyncChain
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.MediaPickerHelper
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.LoadingDialog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Objects
import java.util.UUID
import java.util.concurrent.Executors

/**
 * One instance serves every chooseMedia call for its host, so the fields below hold the settings
 * of the most recent request only.
 */
class MediaModule(private val host: Host) : BaseApi(host.activity) {
    private val activity = host.activity
    /**
     * Results are handed to this executor so that processResults starts off the thread that
     * delivered them. It is shut down in onDestroy, and any execute call after that is rejected.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val contentResolver by lazy {
        activity.contentResolver
    }
    /**
     * A single retriever is reused for every video in handleVideo and is released in onDestroy, so
     * it must not be used after destruction.
     */
    private val retriever = MediaMetadataRetriever()
    /**
     * Created on first use. The image copies, video copies, thumbnails and camera captures are all
     * written to its dirForWrite.
     */
    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(activity, host.appConfig)
    }

    /**
     * Set only by the camera-capture branch of onActivityResult, which then passes it on as a
     * one-element list.
     */
    private var pickedFile: FileInfo? = null
    /**
     * False only when sizeType is exactly ["original"]. It controls image compression, video
     * compression and the choice of loading tip.
     */
    private var compressImage = false
    /**
     * Reset to false by each chooseMedia call. The external picker sets it to true when the user
     * chose the original, and then all compression is skipped for that batch.
     */
    private var original = false
    /**
     * The maximum number of items, 9 by default. processResults keeps only the first count items
     * when count is positive.
     */
    private var count = 0

    override fun apis(): Array<String> {
        return arrayOf("chooseMedia")
    }

    /**
     * Only "chooseMedia" is dispatched. Any other event name fails at once.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param callback=$callback")
        when (event) {
            "chooseMedia" -> chooseMedia(event, param, callback)
            else -> {
                callback.onFail()
            }
        }
    }

    /**
     * A null callback means no one is waiting, so nothing happens. Any result that is not
     * RESULT_OK is reported as a cancel, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback?) {
        callback ?: return
        if (resultCode != Activity.RESULT_OK) {
            callback.cancelAsFail()
            return
        }
        when (requestCode) {
            REQUEST_CODE_CHOOSE_MEDIA -> {
                if (intent == null) {
                    callback.onFail()
                    return
                }
                // clipData is set for a multiple selection. Otherwise the single uri comes in
                // intent.data.
                val data = intent.clipData
                val files = if (data == null) {
                    val uri = intent.data
                    val path = CommonFileUtils.getPath(activity, uri)
                    // Append an extension when the resolved path has none
                    val fileName = if (path != null && !path.contains('.')) {
                        // For example, a resolved path of ".../IMG_1" with a uri extension of
                        // "jpg" becomes ".../IMG_1.jpg", so a later extension lookup on the path
                        // can succeed.
                        path + "." + CommonFileUtils.getUriExtension(activity, uri)
                    } else {
                        path
                    }
                    listOf(FileInfo(intent.data, fileName))
                } else {
                    val result = mutableListOf<FileInfo>()
                    for (i in 0 until data.itemCount) {
                        val item = data.getItemAt(i)
                        // Items from a multiple selection keep their resolved path unchanged,
                        // without the extension step used above.
                        result.add(FileInfo(item.uri, CommonFileUtils.getPath(activity, item.uri)))
                    }
                    result
                }
                executor.execute {
                    processResults(files, callback)
                }
            }
            REQUEST_CODE_CAPTURE_MEDIA -> {
                // The capture screen returns a file path. It is turned into a uri, because
                // processResults reads images and video types through the content resolver.
                val srcFiles = PhotoResultParser.getPhoto(intent)
                if (srcFiles == null) {
                    callback.onFail()
                    return
                }
                val file = File(srcFiles.path)
                val uri = CommonFileUtils.getUriForFile(activity, file)
                pickedFile = FileInfo(uri, file.absolutePath)
                executor.execute {
                    processResults(listOf(pickedFile), callback)
                }
            }
            else -> callback.cancelAsFail()
        }
    }

    /**
     * The dialog is dismissed first, then the executor is stopped, then the shared retriever is
     * released.
     */
    override fun onDestroy() {
        dismissDialog()
        executor.shutdown()
        retriever.release()
    }

    private var loadingDialog: LoadingDialog? = null
    /**
     * Safe to call repeatedly: after the first call the field is null and the safe call does
     * nothing.
     */
    private fun dismissDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun chooseMedia(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "chooseMedia event=$event param=$param")
        // Defaults when keys are missing: count 9, mediaType image+video, sourceType album+camera,
        // maxDuration 10 seconds, camera "back". sizeType stays null.
        count = param.optInt("count", 9)
        val mediaType = param.optJSONArray("mediaType")?.let {
            (0 until it.length()).map { i ->
                it.optString(i)
            }
        } ?: arrayListOf("image", "video")
        val sourceType = param.optJSONArray("sourceType")?.let {
            (0 until it.length()).map { i ->
                it.optString(i)
            }
        } ?: arrayListOf("album", "camera")

        val maxDuration = param.optInt("maxDuration", 10)
        val sizeType = param.optJSONArray("sizeType")?.let {
            (0 until it.length()).map { i ->
                it.optString(i)
            }
        }
        // Examples: ["original"] gives false. ["compressed"], ["original","compressed"] or a
        // missing sizeType all give true.
        compressImage = !(sizeType?.size == 1 && sizeType[0] == "original")
        original = false
        val camera = param.optString("camera", "back")
        // With one source, "album" opens the picker and any other value, including an unknown
        // string, goes to the camera.
        if (sourceType.size == 1) {
            if (sourceType[0] == "album") {
                openPickerHandler(event, mediaType, callback, sizeType = sizeType)
            } else {
                requestCameraScope(event, mediaType, maxDuration, camera, callback)
            }
        } else {
            // Each menu item id is its index in sourceType, so an unknown source is skipped but
            // still uses up its index. The cancel item gets sourceType.size, which no source item
            // uses.
            val menuItems = ArrayList<MenuItem>()
            sourceType.forEachIndexed { index, source ->
                if (source == "album") {
                    val item = BottomSheetMenuItem(
                        activity,
                        index,
                        activity.getString(R.string.fin_applet_album),
                        null
                    )
                    menuItems.add(item)
                } else if (source == "camera") {
                    val item = BottomSheetMenuItem(
                        activity,
                        index,
                        activity.getString(R.string.fin_applet_camera),
                        null
                    )
                    menuItems.add(item)
                }
            }
            val cancelItem = BottomSheetMenuItem(
                activity,
                sourceType.size,
                activity.getString(R.string.fin_applet_cancel),
                null
            )
            menuItems.add(cancelItem)
            BottomSheet.Builder(
                activity,
                ThemeModeUtil.getBottomSheetStyle(host.finAppConfig.uiConfig, activity)
            )
                .setMenuItems(menuItems)
                .setListener(object : BottomSheetListener {

                    override fun onSheetShown(bottomSheet: BottomSheet, tag: Any?) {
                    }

                    // Records that an item was handled. This blocks a second dispatch and lets
                    // onSheetDismissed tell a dismissal from a choice.
                    private var selected = false

                    override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, tag: Any?) {
                        if (selected) {
                            return
                        }
                        // Items are matched by their localized title rather than by id, so the
                        // album and camera strings must stay distinct from each other and from
                        // cancel.
                        val title = menuItem.title.toString()
                        if (title == activity.getString(R.string.fin_applet_album)) {
                            openPickerHandler(event, mediaType, callback, sizeType = sizeType)
                        } else if (title == activity.getString(R.string.fin_applet_camera)) {
                            requestCameraScope(event, mediaType, maxDuration, camera, callback)
                        } else {
                            callback.cancelAsFail()
                        }
                        // Also set after Cancel, so the dismissal that follows does not report a
                        // second cancel.
                        selected = true
                    }

                    override fun onSheetDismissed(bottomSheet: BottomSheet, tag: Any?, dismissEvent: Int) {
                        if (!selected) {
                            callback.cancelAsFail()
                        }
                    }
                }).create().show()
        }
    }

    /**
     * Loads the picker handler by class name. If the class or its no-arg constructor is missing,
     * the exception falls through to the system picker.
     */
    private fun openPickerHandler(
        event: String,
        mimeTypes: List<String>,
        callback: ICallback,
        sizeType: List<String>?
    ) {
        try {
            val clazz = Class.forName("com.syvonix.mop.picker.MediaPickerAppletHandler")
            val constructor = clazz.getConstructor()
            val handler = constructor.newInstance() as IMediaPickerAppletHandler

            // Without an image engine delegate the system picker is used, and no read permissions
            // are requested here.
            if (!handler.hasImageEngineDelegate()) {
                launchMediaPicker(event, mimeTypes, count, callback)
                return
            }

            // The read permissions depend on the requested media types and must be granted before
            // the handler's own picker opens.
            val permissions: Array<String> = PermissionConfig.getReadPermissionArray(activity, mimeTypes)
            askForPermissions(activity, *permissions)
                .onGranted {
                    // The fourth argument is true only when sizeType has exactly two entries. The
                    // three lambdas handle success, cancel and missing permissions.
                    handler.chooseMedia(activity, host.appId, count, sizeType?.size == 2, mimeTypes, { original, fileList ->
                        if (fileList.isNullOrEmpty()) {
                            callback.onFail()
                            return@chooseMedia
                        }
                        // Stored before processing starts, because handleImage and handleVideo
                        // read it to decide whether to compress.
                        this.original = original
                        executor.execute {
                            processResults(fileList, callback)
                        }
                    }, {
                        callback.cancelAsFail()
                    }, { permissions ->
                        callback.unauthorized(event, permissions)
                    })
                }
                .onDenied { permissions ->
                    callback.unauthorized(event, permissions)
                }
                .onDisallowByApplet {
                    callback.disableAuthorized(event)
                }
                .go()
        } catch (e: Exception) {
            // Falls back to the system picker when the picker module is unavailable
            e.printStackTrace()
            // Any exception thrown while loading or calling the handler in this block leads to the
            // system picker.
            launchMediaPicker(event, mimeTypes, count, callback)
        }
    }

    private fun launchMediaPicker(event: String, mimeTypes: List<String>, maxCount: Int, callback: ICallback) {
        val mimeList = mutableSetOf<String>()
        mimeTypes.forEach {
            when (it) {
                "image" -> {
                    mimeList.add("image/*")
                }
                "video" -> {
                    mimeList.add("video/*")
                }
                "mix" -> {
                    mimeList.addAll(listOf("image/*", "video/*"))
                }
            }
        }
        if (mimeList.size > 1) {
            // Both image and video types use the mixed picker. Multiple selection is allowed only
            // when maxCount is above 1.
            MediaPickerHelper.pickMedia(activity, maxCount > 1, REQUEST_CODE_CHOOSE_MEDIA, callback) {
                callback.onFail(apiFail(event))
            }
        } else if (mimeList.first() == "image/*") {
            MediaPickerHelper.pickImage(activity, maxCount > 1, REQUEST_CODE_CHOOSE_MEDIA, callback) {
                callback.onFail(apiFail(event))
            }
        } else {
            MediaPickerHelper.pickVideo(activity, maxCount > 1, REQUEST_CODE_CHOOSE_MEDIA, callback) {
                callback.onFail(apiFail(event))
            }
        }
    }

    /**
     * A three-step gate: the applet's camera scope, then the CAMERA and RECORD_AUDIO runtime
     * permissions, then the capture screen. Every branch reports its outcome through
     * authResultCallback.
     */
    private fun requestCameraScope(event: String, mimeTypes: List<String>, maxDuration: Int, camera: String, callback: ICallback) {
        val appId = host.appId
        val authAgent = AppletScopeManager(Objects.requireNonNull(context), appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.camera")
        authAgent.requestScope(host, scopeRequest) { success ->
            if (success) {
                askForPermissions(activity, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
                    .onGranted {
                        authAgent.authResultCallback("scope.camera", true)
                        val builder = CameraCaptureBuilder(activity)
                        // Examples: ["image","video"] or ["mix"] give ALL, ["video"] gives VIDEO,
                        // and ["image"] or any other list gives IMAGE.
                        if ((mimeTypes.contains("image") && mimeTypes.contains("video")) || mimeTypes.contains("mix")) {
                            builder.setMediaType("ALL")
                        } else if (mimeTypes.contains("video")) {
                            builder.setMediaType("VIDEO")
                        } else {
                            builder.setMediaType("IMAGE")
                        }
                        // Seconds become milliseconds, so the default of 10 becomes 10000.
                        builder.setMaxDuration(1000 * maxDuration)
                        builder.setFrontCamera(camera == "front")
                        // The capture is saved in the temp dir, the same directory the processed
                        // result files use.
                        builder.setSavePath(tempDirProvider.dirForWrite.absolutePath)
                        builder.start(appId, REQUEST_CODE_CAPTURE_MEDIA, callback)
                    }
                    .onDenied { permissions ->
                        authAgent.authResultCallback("scope.camera", false)
                        callback.unauthorized(event, permissions)
                    }
                    .onDisallowByApplet {
                        authAgent.authResultCallback("scope.camera", false)
                        callback.disableAuthorized(event)
                    }
                    .go()
            } else {
                authAgent.authResultCallback("scope.camera", false)
                callback.authDeny(event)
            }
        }
    }

    /**
     * Truncation example: with count 9 and 12 picked items, only the first 9 are handled. A count
     * of 0 or less keeps all of them.
     */
    private fun processResults(itemList: List<FileInfo?>, callback: ICallback) {
        val resultArr = JSONArray()
        val dataList = if (count > 0) {
            itemList.take(count)
        } else {
            itemList
        }
        val mimeSet = mutableSetOf<String>()
        AsyncChain.create {
            dataList.forEach {
                // Null entries are skipped and add nothing to the result or to mimeSet.
                it ?: return@forEach
                // An item counts as a video when its path ends with "mp4" or its resolver type
                // contains "video". Everything else is handled as an image.
                val key = if (it.path?.endsWith("mp4") == true || contentResolver.getType(it.uri!!)?.contains("video") == true) {
                    mimeSet.add("video")
                    handleVideo(it)
                } else {
                    mimeSet.add("image")
                    handleImage(it)
                }
                // A null result from a handler leaves the item out of tempFiles, but its type is
                // still counted in mimeSet.
                key?.let { json ->
                    resultArr.put(json)
                }
            }
            resultArr
        }.onStart {
            // The compression tip appears whenever compression is on, for image batches as well as
            // video batches.
            showLoadingTip(if (compressImage && !original)  R.string.fin_applet_compress_video_tip else R.string.fin_applet_loading_tip)
        }.onSuccess {
            FLog.d(TAG, "handleResult onSuccess thread=${Thread.currentThread().name}")
            val resultData = JSONObject()
            resultData.put("tempFiles", it)
            // "mix" is used only when both image and video items were seen. Otherwise the type is
            // the one kind found.
            resultData.put("type", if (mimeSet.size > 1) "mix" else mimeSet.elementAt(0))
            Log.v(TAG, "resultData=$resultData")
            callback.onSuccess(resultData)
        }.onError {
            FLog.d(TAG, "handleResult onError thread=${Thread.currentThread().name}")
            it.printStackTrace()
            FLog.e(TAG, "chooseMedia assemble result exception!")
            callback.onFail()
        }.onComplete {
            // Runs after either success or error, so the loading dialog never outlives processing.
            dismissDialog()
        }.start()
    }

    /**
     * Any dialog already shown is dismissed first, so at most one is referenced at a time.
     */
    private fun showLoadingTip(text: Int) {
        dismissDialog()
        loadingDialog = LoadingDialog(activity, host.appConfig).setTip(text)
        loadingDialog?.show()
    }

    /**
     * Returns null when the uri or path is missing. The extension comes from the path when it has
     * one, and otherwise from the resolver MIME type.
     */
    private fun handleImage(item: FileInfo): JSONObject? {
        val srcUri = item.uri ?: return null
        val srcPath = item.path
        if (srcPath.isNullOrBlank()) return null
        val result = JSONObject()
        var ext: String? = CommonFileUtils.getExtension(srcPath)
        FLog.d(TAG, "handleResult ext: $ext")
        if (ext.isNullOrBlank()) {
            val mime = CommonFileUtils.getMimeType(activity, srcUri)
            FLog.d(TAG, "handleResult mimeType: $mime")
            // Unknown or null MIME types default to ".jpg", so every copy gets an extension.
            ext = when (mime) {
                "image/jpeg" -> {
                    ".jpg"
                }
                "image/png" -> {
                    ".png"
                }
                "image/gif" -> {
                    ".gif"
                }
                "image/tiff" -> {
                    ".tif"
                }
                "image/bmp" -> {
                    ".bmp"
                }
                "image/svg+xml" -> {
                    ".svg"
                }
                "image/webp" -> {
                    ".webp"
                }
                "image/x-ico" -> {
                    ".ico"
                }
                else -> {
                    ".jpg"
                }
            }
            FLog.d(TAG, "handleResult ext2: $ext")
        }
        // The random UUID hashed with md5 gives a name like "tmp_<32 hex chars>.png". Picking the
        // same source twice therefore never overwrites an earlier copy.
        val tempFile = "tmp_${HashUtils.md5(UUID.randomUUID().toString())}$ext"
        val dstFile = File(tempDirProvider.dirForWrite, tempFile)
        val copyResult = CommonFileUtils.copyFile(contentResolver.openInputStream(srcUri), dstFile.absolutePath)

        FLog.d(TAG, "handleResult copy result=$copyResult")
        // If the copy fails, the result points at the original path with a "file:" prefix, and
        // compression is skipped.
        if (!copyResult) {
            result.put("tempFilePath", "file:$srcPath")
            result.put("size", CommonFileUtils.getFileSize(srcPath))
            result.put("fileType", "image")
            return result
        }

        val srcSize = dstFile.length()
        FLog.d(TAG, "handleResult compressWhenChooseImage : $compressImage, isOriginal: $original")

        // Compression rewrites the file at the same path. The orientation is read from the copy
        // before compressing and written back into the compressed file afterwards.
        val destFile = if (compressImage && !original) {
            val rotation = dstFile.readOrientation()
            val compressedFile = compressFile(dstFile)
            compressedFile.absolutePath.fixOrientationInFile(compressedFile.absolutePath, rotation)
            compressedFile
        } else {
            dstFile
        }
        val dstSize = destFile.length()
        FLog.d(TAG, "handleResult: file:${dstFile.absolutePath} dstFile:${destFile.absolutePath}")

        FLog.d(TAG, "handleResult: size:$srcSize dstSize:$dstSize")
        result.put("tempFilePath", "finfile://${destFile.name}")
        result.put("size", CommonFileUtils.getFileSize(destFile.absolutePath))
        result.put("fileType", "image")
        return result
    }

    /**
     * Compresses in place, because the source and target paths are the same, with a 400 * 1024 =
     * 409600 byte argument. Only names ending in png, jpg or jpeg (case-insensitive) are
     * processed. Other types such as gif or webp, and names whose removeDots result is blank, are
     * returned untouched.
     */
    private fun compressFile(file: File): File {
        val fileExt = file.name.removeDots()
        if (fileExt.isNullOrBlank()) return file
        if (fileExt.endsWith("png", true)) {
            file.absolutePath.compressImage(file.absolutePath, Bitmap.CompressFormat.PNG, 400 * 1024L)
        } else if (fileExt.endsWith("jpg", true) || fileExt.endsWith("jpeg", true)) {
            file.absolutePath.compressImage(file.absolutePath, Bitmap.CompressFormat.JPEG, 400 * 1024L)
        }
        return file
    }

    private fun handleVideo(item: FileInfo): JSONObject? {
        val srcUri = item.uri ?: return null
        if (TextUtils.isEmpty(item.path)) return null
        try {
            val uuid = UUID.randomUUID().toString()
            // The same md5 names both the video copy and its thumbnail "tmp_<md5>.png", which
            // keeps the two paired.
            val md5 = HashUtils.md5(uuid)
            val srcPath = item.path
            val tempFile = "tmp_$md5${CommonFileUtils.getExtension(srcPath!!)}"
            val dirForWrite = tempDirProvider.dirForWrite
            val dstFile = File(dirForWrite, tempFile)
            dstFile.parentFile?.mkdirs()
            // Compression uses the same rule as images: on when compressImage is true and original
            // is false. Otherwise the stream is copied as-is.
            val copyResult = if (compressImage && !original) {
                val config = CompressConfig.create(context, srcUri, dstFile.absolutePath)
                VideoCompressor.compress(context, config).success
            } else {
                CommonFileUtils.copyFile(contentResolver.openInputStream(srcUri), dstFile.absolutePath)
            }
            val path = if (copyResult) "finfile://$tempFile" else "file:$srcPath"

            // The retriever reads the temp copy when it exists and falls back to the source path
            // otherwise.
            retriever.setDataSource(if (copyResult) dstFile.absolutePath else srcPath)
            // A negative time lets the retriever return any frame it considers representative.
            val bitmap = retriever.getFrameAtTime(-1)
            // With no frame, the width and height are 0. A 1920x1080 frame is scaled to a 480x270
            // thumbnail.
            val frameWidth = NumberUtils.orZero(bitmap?.width).toInt()
            val frameHeight = NumberUtils.orZero(bitmap?.height).toInt()
            val scaleBitmap = bitmap?.let { Bitmap.createScaledBitmap(it, frameWidth / 4, frameHeight / 4, false) }
            val tmpImageName = "tmp_${md5}.png"
            val tmpImageFile = File(dirForWrite, tmpImageName)
            // PNG is lossless, so the quality value of 50 does not change the output.
            CommonFileUtils.saveBitmap(tmpImageFile, scaleBitmap, Bitmap.CompressFormat.PNG, 50)
            val tempThumbPath = "finfile://$tmpImageName"

            val resultItem = JSONObject()
            resultItem.put("tempFilePath", path)
            resultItem.put("thumbTempFilePath", tempThumbPath)
            // The duration metadata is in milliseconds and is integer-divided, so 12345 ms becomes
            // 12 seconds. Missing metadata gives 0.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            resultItem.put("duration", NumberUtils.orZero(duration?.toInt()).toInt() / 1000)
            // The size is always read from the temp copy path.
            val size = CommonFileUtils.getFileSize(dstFile.absolutePath)
            resultItem.put("size", size)
            resultItem.put("width", frameWidth)
            resultItem.put("height", frameHeight)
            resultItem.put("fileType", "video")
            return resultItem
        } catch (e: Exception) {
            FLog.e(TAG, "chooseVideo assemble result exception!")
            // Rethrown so that the exception leaves the processing block instead of producing a
            // partial entry.
            throw e
        }
    }

    companion object {
        /**
         * Capture uses 1022, one above the choose code, so onActivityResult can route each result.
         */
        private const val REQUEST_CODE_CHOOSE_MEDIA = 1021
        private const val REQUEST_CODE_CAPTURE_MEDIA = REQUEST_CODE_CHOOSE_MEDIA + 1
        private const val TAG = "MediaModule"
    }
}
