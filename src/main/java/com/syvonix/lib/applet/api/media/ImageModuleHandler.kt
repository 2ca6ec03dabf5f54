package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiHandler.ApiCallback
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.camera.capture.core.CameraCaptureBuilder
import com.syvonix.lib.applet.camera.capture.core.result.PhotoResultParser
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.ActivityWindowUtils
import com.syvonix.lib.applet.modules.ext.isEmpty
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.compressImage
import com.syvonix.lib.applet.modules.ext.toBase64
import com.syvonix.lib.applet.modules.ext.fixOrientationInFile
import com.syvonix.lib.applet.modules.ext.isValidWebUrl
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.readOrientation
import com.syvonix.lib.applet.modules.ext.removeDots
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.PermissionConfig
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.ImageCompressor
import com.syvonix.lib.applet.utils.MediaPickerHelper
import com.syvonix.lib.applet.utils.MediaStoreUtils
import com.syvonix.lib.applet.utils.MediaType
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.utils.fSize
import com.syvonix.lib.applet.utils.httpFileToDestination
import com.syvonix.lib.applet.utils.isHttpFile
import com.syvonix.lib.applet.utils.resolveHttpFileUrl
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity and app id are taken from host at construction. chooseImage writes the choice
 * settings, and handlePickedPhotos reads them later on the executor thread.
 */
class ImageModuleHandler(private val host: Host) {

    private val activity = host.activity
    private val appId = host.appId

    /**
     * With one worker thread, photo batches from the picker callback and from onActivityResult are
     * handled one at a time, in the order they were queued.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The content resolver and app config are fetched from the activity and host on first use, not
     * at construction.
     */
    private val contentResolverLazy = lazy { activity.contentResolver }
    private val contentResolver: ContentResolver by contentResolverLazy
    private val appConfigLazy = lazy { host.appConfig }
    private val appConfig: AppConfig by appConfigLazy
    /**
     * Temp directory for copied picks, camera captures, downloaded preview files, editor output
     * and compressed images. Its dirForWrite is read each time a path is needed.
     */
    private val tempDirProviderLazy = lazy {
        AppletTempDirProvider.createByAppConfig(activity, appConfig)
    }
    private val tempDirProvider: AppletTempDirProvider by tempDirProviderLazy
    /**
     * Its path is handed to the media viewer as the save path in previewImage and previewMedia.
     */
    private val storeDirProviderLazy = lazy {
        AppletStoreDirProvider.createByAppConfig(activity, appConfig)
    }
    private val storeDirProvider: AppletStoreDirProvider by storeDirProviderLazy
    private val usrDirProviderLazy = lazy {
        AppletUsrDirProvider.createByAppConfig(activity, appConfig)
    }

    /**
     * Set by onDestroy. compressImage's UI-thread callbacks return without answering once it is
     * true.
     */
    private var destroyed = false

    /**
     * Entry point for choosing images. It validates sourceType and records count and compression
     * settings. It then either goes straight to one source or shows a bottom sheet of sources plus
     * a cancel entry. The callback is answered later by the picker, the camera flow or
     * onActivityResult.
     */
    fun chooseImage(apiName: String, params: JSONObject, callback: ApiCallback) {
        // 'album' | 'camera'
        val sourceType = params.optJSONArray("sourceType")
        // A missing sourceType, or an empty one below, fails at once with no UI shown.
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val length = sourceType.length()
        if (length < 1) {
            callback.onFail()
            return
        }
        val sizeType = params.optJSONArray("sizeType")
        // Compression stays on unless sizeType is exactly ["original"]. For example, null, [] and
        // ["original", "compressed"] all give true, while ["original"] gives false.
        this.compressEnabled = sizeType == null || sizeType.length() != 1 || sizeType[0] != "original"
        // Defaults to 9 when count is absent. handlePickedPhotos trims results to this many when
        // it is above zero, and the gallery allows multi-select only when it is above 1.
        maxCount = params.optInt("count", 9)
        // Reset on each call. Only the album picker's result can set it to true, and that skips
        // compression for the batch.
        original = false
        // 'front' | 'back'
        val camera = params.optString("camera", "back")
        // With a single entry, only "album" opens the picker; any other value, even an unknown
        // one, opens the camera.
        if (length == 1) {
            if (sourceType.optString(0) == "album") {
                chooseFromPicker(apiName, callback, sizeType)
            } else {
                chooseFromCamera(apiName, camera, callback)
            }
            return
        }
        // Only "album" and "camera" entries add items, each using its array index as id. Unknown
        // entries add nothing, so a list of only unknown values shows just the cancel item.
        val menuItems = mutableListOf<MenuItem>()
        for (i in 0 until length) {
            sourceType.optString(i).let {
                when (it) {
                    "album" ->
                        menuItems.add(
                            BottomSheetMenuItem(
                                activity,
                                i,
                                activity.getString(R.string.fin_applet_album),
                                null
                            )
                        )
                    "camera" ->
                        menuItems.add(
                            BottomSheetMenuItem(
                                activity,
                                i,
                                activity.getString(R.string.fin_applet_camera),
                                null
                            )
                        )
                }
            }
        }
        // The cancel item takes length as its id, which no source item can have.
        menuItems.add(
            BottomSheetMenuItem(
                activity,
                length,
                activity.getString(R.string.fin_applet_cancel),
                null
            )
        )
        // The sheet style comes from the host's UI config. Selections are matched by title below,
        // not by item id.
        BottomSheet.Builder(activity, ThemeModeUtil.getBottomSheetStyle(host.finAppConfig.uiConfig, activity))
            .setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {

                // Prevents a double answer. It is set after the first handled item, so it blocks
                // later selections and stops the dismiss handler from reporting a cancel.
                private var selected = false

                override fun onSheetShown(sheet: BottomSheet, obj: Any?) {
                }

                override fun onSheetItemSelected(sheet: BottomSheet, menuItem: MenuItem, obj: Any?) {
                    if (selected) return
                    // Titles are compared with the same string resources used to build the items.
                    // Any other title, in practice the cancel item, is answered as a cancellation.
                    menuItem.title.toString().let {
                        when (it) {
                            activity.getString(R.string.fin_applet_album) ->
                                chooseFromPicker(apiName, callback, sizeType)
                            activity.getString(R.string.fin_applet_camera) ->
                                chooseFromCamera(apiName, camera, callback)
                            else ->
                                cancelAsFail(callback)
                        }
                        selected = true
                    }
                }

                // Dismissing with no item chosen, for example by tapping outside the sheet, counts
                // as a cancel.
                override fun onSheetDismissed(sheet: BottomSheet, obj: Any?, dismissEvent: Int) {
                    if (!selected) {
                        cancelAsFail(callback)
                    }
                }
            }).create().show()
    }

    /**
     * Tries an optional media picker loaded by class name. The system gallery is used instead when
     * the picker has no image engine delegate or when anything in this block throws.
     */
    private fun chooseFromPicker(apiName: String, callback: ApiCallback, sizeType: JSONArray?) {
        try {
            // Loading by reflection keeps the picker optional: a missing class or a failed cast
            // lands in the catch below.
            val mediaPickerAppletHandler =
                Class.forName("com.syvonix.mop.picker.MediaPickerAppletHandler")
                    .getConstructor().newInstance() as IMediaPickerAppletHandler
            val hasImageEngineDelegate = mediaPickerAppletHandler.hasImageEngineDelegate()
            if (hasImageEngineDelegate) {
                val mediaType = listOf("image")
                // Read permissions for images are requested first, and the picker opens only after
                // they are granted.
                val readPermissionArray = PermissionConfig.getReadPermissionArray(activity, mediaType)
                activity.askForPermissions(*readPermissionArray).onGranted {
                    // The fourth argument is true only when sizeType has exactly two entries. The
                    // selection callback receives whether the user chose originals, plus the
                    // picked files.
                    mediaPickerAppletHandler.chooseMedia(
                        activity,
                        appId,
                        maxCount,
                        sizeType != null && sizeType.length() == 2,
                        mediaType,
                        { isOriginal: Boolean, photos: List<FileInfo>? ->
                            if (photos.isNullOrEmpty()) {
                                // An empty or null selection fails rather than succeeding with
                                // empty arrays.
                                callback.onFail()
                            } else {
                                // Stored before queuing, so handlePickedPhotos sees this batch's
                                // choice when deciding whether to compress.
                                original = isOriginal
                                executor.execute {
                                    handlePickedPhotos(photos, callback)
                                }
                            }
                        },
                        {
                            cancelAsFail(callback)
                        },
                        {
                            // A permission refusal reported by the picker itself gets the same
                            // unauthorized answer as a denied read permission.
                            unauthorized(callback, apiName, it)
                        }
                    )
                }.onDenied {
                    unauthorized(callback, apiName, it)
                }.onDisallowByApplet {
                    // A refusal imposed by the applet's own settings is answered with
                    // disableAuthorized, not unauthorized.
                    disableAuthorized(callback, apiName)
                }.go()
            } else {
                chooseFromGallery(apiName, callback)
            }
        } catch (e: Exception) {
            // Any exception from loading or starting the picker leads to the gallery fallback.
            e.printStackTrace()
            chooseFromGallery(apiName, callback)
        }
    }

    /**
     * True when the user asked the picker for originals. It is read by handlePickedPhotos on the
     * executor thread.
     */
    private var original = false

    /**
     * Upper bound on returned photos, set per chooseImage call; 0 or below means no trimming.
     */
    private var maxCount: Int = 0

    /**
     * Opens the system gallery with request code 1017, so the chosen items arrive in the 1017
     * branch of onActivityResult. The trailing lambda answers with apiFail(apiName).
     */
    private fun chooseFromGallery(apiName: String, callback: ApiCallback) {
        MediaPickerHelper.pickImage(
            activity,
            maxCount > 1,
            1017,
            callback
        ) { callback.onFail(apiFail(apiName)) }
    }

    /**
     * False only when sizeType asked for originals alone. Together with original, it decides
     * whether handlePickedPhotos compresses.
     */
    private var compressEnabled = false

    /**
     * Camera path: the applet-level scope.camera grant comes first, then the Android CAMERA
     * permission. Every outcome is reported to the scope manager through authResultCallback before
     * the callback is answered or the camera starts.
     */
    private fun chooseFromCamera(apiName: String, facing: String, callback: ApiCallback) {
        val appletScopeManager = AppletScopeManager(activity, appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.camera")
        appletScopeManager.requestScope(host, scopeRequest) { authorized: Boolean ->
            if (authorized) {
                activity.askForPermissions(
                    Manifest.permission.CAMERA
                ).onGranted {
                    appletScopeManager.authResultCallback("scope.camera", true)
                    CameraCaptureBuilder(activity).apply {
                        setMediaType("IMAGE")
                        // Only the exact value "front" passes true; "back" or anything else passes
                        // false.
                        setFrontCamera(facing == "front")
                        // Captures are saved into the temp directory, and the result returns under
                        // request code 1018.
                        setSavePath(tempDirProvider.dirForWrite.absolutePath)
                    }.start(appId, 1018, callback)
                }.onDenied {
                    appletScopeManager.authResultCallback("scope.camera", false)
                    unauthorized(callback, apiName, it)
                }.onDisallowByApplet {
                    appletScopeManager.authResultCallback("scope.camera", false)
                    disableAuthorized(callback, apiName)
                }.go()
            } else {
                appletScopeManager.authResultCallback("scope.camera", false)
                // Refusing the scope is answered with authDeny, which differs from the
                // unauthorized answer for a denied system permission.
                authDeny(callback, apiName)
            }
        }
    }

    /**
     * Routes activity results by request code: 1017 for gallery picks, 1018 for camera captures,
     * 1019 for image editor output. A result other than RESULT_OK is treated as a cancel, whatever
     * the code.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            cancelAsFail(callback)
            return
        }
        when (requestCode) {
            1017 -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                // A single pick arrives in data.data; a multi-pick arrives in clipData with one
                // item per image. For each URI, the value of CommonFileUtils.getPath becomes the
                // FileInfo path, which handlePickedPhotos requires to be non-blank.
                val photos = if (data.clipData == null) {
                    val uri = data.data
                    val extension = CommonFileUtils.getPath(activity, uri)
                    listOf(FileInfo(data.data, extension))
                } else {
                    data.clipData!!.let {
                        (0 until it.itemCount).map { i ->
                            val item = it.getItemAt(i)
                            val uri = item.uri
                            val extension = CommonFileUtils.getPath(activity, uri)
                            FileInfo(uri, extension)
                        }
                    }
                }
                executor.execute {
                    handlePickedPhotos(photos, callback)
                }
            }

            1018 -> {
                // The capture is read from the result intent, and the call fails when none is
                // found.
                val photo = PhotoResultParser.getPhoto(data)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val file = File(photo.path)
                // The captured file is turned into a content URI because handlePickedPhotos reads
                // every source through contentResolver.openInputStream.
                val photoUri = CommonFileUtils.getUriForFile(activity, file)
                // Queued as a one-item list, so camera captures take the same copy and compression
                // path as picked images.
                selectedFile = FileInfo(photoUri, file.absolutePath)
                executor.execute {
                    handlePickedPhotos(listOf(selectedFile), callback)
                }
            }

            1019 -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                // The editor returns its output path in the tempFilePath extra, which is passed on
                // unchanged. A missing or blank path fails.
                val resultPath = data.getStringExtra("tempFilePath")
                if (null == resultPath || resultPath.isBlank()) {
                    callback.onFail()
                } else {
                    callback.onSuccess(
                        JSONObject().put(
                            "tempFilePath",
                            resultPath
                        )
                    )
                }
            }

            else -> {
                cancelAsFail(callback)
            }
        }
    }

    /**
     * Last camera capture. It is set on the main thread just before being queued to the executor.
     */
    private var selectedFile: FileInfo? = null

    /**
     * Runs on the executor. For each usable entry, it copies the source into a new temp file,
     * optionally compresses it, and appends a path and a size to two parallel arrays. The result
     * is posted to the UI thread. Any exception fails the whole batch.
     */
    private fun handlePickedPhotos(photos: List<FileInfo?>, callback: ICallback) {
        FLog.d(TAG, "handleResult photos: $photos")
        val resultPaths = JSONArray()
        val tempFiles = JSONArray()
        // Trims to maxCount when it is positive. For example, 12 picks with maxCount 9 keep the
        // first 9; maxCount 0 or below keeps all of them.
        var sourceFiles = if (maxCount > 0) {
            photos.take(maxCount)
        } else {
            photos
        }
        try {
            sourceFiles.forEach {
                if (it == null) return@forEach

                val uri = it.uri
                val path = it.path
                // Entries with no URI or a blank path are skipped without notice, so the arrays
                // can hold fewer items than were picked.
                if (uri == null || path.isNullOrBlank()) return@forEach

                val tempFile = JSONObject()

                // The extension comes from the path first. Only when that is blank is it derived
                // from the content's MIME type, and unknown types are named .jpg.
                var ext = CommonFileUtils.getExtension(path)
                FLog.d(TAG, "handleResult ext: $ext")
                if (ext.isNullOrBlank()) {
                    val mimeType = CommonFileUtils.getMimeType(activity, uri)
                    FLog.d(TAG, "handleResult mimeType: $mimeType")
                    ext = when (mimeType) {
                        "image/webp" -> ".webp"
                        "image/jpeg" -> ".jpg"
                        "image/bmp" -> ".bmp"
                        "image/gif" -> ".gif"
                        "image/png" -> ".png"
                        "image/x-ico" -> ".ico"
                        "image/svg+xml" -> ".svg"
                        "image/tiff" -> ".tif"
                        else -> ".jpg"
                    }
                }
                // A fresh UUID is hashed into the name, so each copy gets a new file even when the
                // same image is picked twice.
                val fileName = "tmp_" + HashUtils.hash(UUID.randomUUID().toString()) + ext
                val file = File(tempDirProvider.dirForWrite, fileName)
                val copyResult =
                    CommonFileUtils.copyFile(contentResolver.openInputStream(uri), file.absolutePath)
                FLog.d(TAG, "handleResult copy result=$copyResult")
                if (copyResult) {
                    val oldSize = file.length()
                    var destFile = file
                    FLog.d(
                        TAG,
                        "handleResult compressWhenChooseImage : $compressEnabled, isOriginal: $original"
                    )
                    if (compressEnabled && !original) {
                        // Orientation is read from the uncompressed copy and written back onto the
                        // compressed file afterwards.
                        val oldMode = file.readOrientation()
                        destFile = compressPicture(file)
                        destFile.absolutePath.fixOrientationInFile(
                            destFile.absolutePath,
                            oldMode
                        )
                    }
                    val newSize = destFile.length()
                    FLog.d(TAG, "handleResult: file:${file.absolutePath} dstFile:${destFile.absolutePath}")
                    FLog.d(TAG, "handleResult: size:$oldSize dstSize:$newSize")

                    FLog.d(TAG, "handleResult tempFilePaths1=$resultPaths destFile=$destFile")
                    resultPaths.put("finfile://${destFile.name}")
                    FLog.d(TAG, "handleResult tempFilePaths2=$resultPaths")

                    tempFile.put("path", "finfile://${destFile.name}")
                    // Size is measured on the final file, so after compression it gives the
                    // compressed byte count.
                    tempFile.put("size", destFile.absolutePath.fSize())
                } else {
                    resultPaths.put("file:$path")
                    tempFile.put("path", "file:$path")
                    tempFile.put("size", path.fSize())
                }
                tempFiles.put(tempFile)
            }

            val result = JSONObject()
            result.put("tempFilePaths", resultPaths)
            result.put("tempFiles", tempFiles)
            // The callback is answered on the UI thread both on success and when the batch throws.
            activity.runOnUiThread { callback.onSuccess(result) }
        } catch (e: Exception) {
            FLog.e(TAG, "chooseImage assemble result exception!")
            activity.runOnUiThread {
                callback.onFail()
            }
        }
    }

    /**
     * Compresses a file in place when its name, after removeDots, ends with png, jpg or jpeg in
     * any letter case, choosing the PNG or JPEG format to match. Other types, such as webp or gif,
     * are left untouched. Every branch returns the same File it was given.
     */
    private fun compressPicture(file: File): File {
        val fName = file.name.removeDots()
        return if (fName.isNotBlank() && fName.endsWith("png", true)) {
            // The same path is passed as both source and destination, together with a limit
            // argument of 409600L.
            file.absolutePath.compressImage(file.absolutePath, Bitmap.CompressFormat.PNG, 409600L)
            file
        } else if (fName.isNotBlank() && (fName.endsWith("jpg", true) || fName.endsWith(
                "jpeg",
                true
            ))
        ) {
            file.absolutePath.compressImage(file.absolutePath, Bitmap.CompressFormat.JPEG, 409600L)
            file
        } else {
            file
        }
    }

    /**
     * Answers with a data URL whose body is the base64 content of the resolved local file.
     */
    fun getImageData(params: JSONObject, callback: ICallback) {
        val path = params.optString("path")
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // The path is resolved by the app config. A file that does not exist fails with an errMsg
        // that names the path.
        val file = appConfig.getLocalFile(activity, path)
        if (!file.exists()) {
            callback.onFail(
                JSONObject()
                    .put("errMsg", "The picture doesn't exist, path:$path")
            )
        } else {
            // The MIME subtype is whatever removeDots gives for the whole path, with * used when
            // that is blank.
            val ext = path.removeDots().ifBlank { "*" }
            val result = JSONObject()
                .put("localData", "data:image/$ext;base64,${file.toBase64()}")
            callback.onSuccess(result)
        }
    }

    /**
     * Resolves each entry of urls to something the viewer can show, keeps only web URLs and
     * existing files, and opens the media viewer at the current image. Blank entries are skipped,
     * and the call fails if nothing survives.
     */
    fun previewImage(params: JSONObject, callback: ICallback) {
        val currentUrl = params.optString("current", "")
        val urlsArr = params.optJSONArray("urls")
        if (urlsArr == null || urlsArr.length() == 0) {
            FLog.w(TAG, "urls is null")
            callback.onFail()
            return
        }

        var current = 0
        val showMenu = params.optBoolean("showmenu", true)
        val urls = ArrayList<String>(urlsArr.length())
        for (i in 0 until urlsArr.length()) {
            val url = urlsArr.optString(i)
            if (TextUtils.isEmpty(url)) {
                continue
            }
            val realUrl = when {
                url.startsWith("finfile://usr/") -> {
                    appConfig.getLocalFileAbsolutePath(activity, url)
                }
                url.startsWith("finfile://") -> {
                    AbsAppletDirProvider.convertFinFilePath(activity, appConfig, url)
                }
                url.isHttpFile() -> {
                    // The temp name hashes a fixed prefix with the URL, so previewing the same URL
                    // again targets the same file. A failed download gives null, and the entry is
                    // dropped.
                    val fName = "tmp_" + HashUtils.hash("previewImage_" + url)
                    val destinationPath =
                        File(tempDirProvider.dirForWrite, fName).absolutePath
                    val destinationFile =
                        url.resolveHttpFileUrl().httpFileToDestination(destinationPath)
                    destinationFile?.absolutePath
                }
                url.isValidWebUrl() -> url
                else -> {
                    val pendingFile = appConfig.getMiniAppSourcePendingFile(activity, url)
                    if (pendingFile.exists()) {
                        pendingFile.absolutePath
                    } else if(FtpkgFileManager.isEnabled(appId)) {
                        val file = FileUtils.getFile(host, url)
                        if (file.exists()) {
                            file.absolutePath
                        } else {
                            val f = File(url)
                            if (f.exists()) {
                                f.absolutePath
                            } else {
                                null
                            }
                        }
                    } else {
                        val f = File(url)
                        if (f.exists()) {
                            f.absolutePath
                        } else {
                            null
                        }
                    }
                }
            }
            // The check is repeated on the resolved value because the lookups above can return
            // paths that do not exist.
            if (realUrl != null && (realUrl.isValidWebUrl() || File(realUrl).exists())) {
                // the current image's place among the images that are shown
                if (url == currentUrl) current = urls.size
                // Example: urls [a, missing, c] with current c keep a and c, so current becomes 1.
                // If current matches several kept entries the last one wins; if it matches none,
                // the viewer opens at 0.
                urls.add(realUrl)
            }
        }
        if (urls.isEmpty()) {
            callback.onFail(apiFail("previewImage", "No medias, sources may not exist."))
            return
        }

        val datas = arrayListOf<MediaViewerData>()
        for (url in urls) {
            // Every kept URL is shown with viewer type 1, the value previewMedia uses for images.
            datas.add(MediaViewerData(1, url, showMenu))
        }
        // The callback succeeds as soon as the viewer has been started.
        val savePath = storeDirProvider.dirForWrite.absolutePath
        IntentsKt.startMediaViewer(activity, appId, datas, current, savePath, null)
        callback.onSuccess(null)
    }

    /**
     * Works like previewImage, but over objects with url, type and poster fields. The current
     * index is clamped into the source range and then mapped to its position among the sources
     * that survive resolution.
     */
    fun previewMedia(params: JSONObject, callback: ICallback) {
        val sources = params.optJSONArray("sources")
        if (sources == null) {
            callback.onFail()
            return
        }
        val length = sources.length()
        if (length < 1) {
            callback.onFail()
            return
        }
        val showMenu = params.optBoolean("showmenu", true)
        // Clamping example: with 3 sources, current 7 becomes 2 and -1 becomes 0. An absent
        // current reads as 0.
        val index = params.optInt("current").let {
            when {
                it < 0 -> 0
                it > length - 1 -> length - 1
                else -> it
            }
        }

        var current = 0
        val urls = arrayListOf<MediaViewerData>()
        for (i in 0 until length) {
            // Entries that are not JSON objects are skipped but still hold their index, so current
            // keeps counting positions in the original array.
            val item = sources[i] as? JSONObject ?: continue
            var url = item.optString("url")
            val type = item.optString("type", "image")
            val poster = item.optString("poster")
            url = when {
                url.startsWith("finfile://") -> {
                    AbsAppletDirProvider.convertFinFilePath(activity, appConfig, url)
                }
                url.isHttpFile() -> {
                    val fName = "tmp_" + HashUtils.hash("previewMedia_" + url)
                    val destinationPath =
                        File(tempDirProvider.dirForWrite, fName).absolutePath
                    val destinationFile =
                        url.resolveHttpFileUrl().httpFileToDestination(destinationPath)
                    destinationFile?.absolutePath.nullToEmpty()
                }
                url.isEmpty() -> null
                else -> {
                    if (url.isValidWebUrl()) {
                        url
                    } else {
                        // Fallback chain: the pending source file, then the ftpkg file when
                        // enabled, then the raw string as a file path.
                        var finalFile = appConfig.getMiniAppSourcePendingFile(activity, url)
                        if (!finalFile.exists() && FtpkgFileManager.isEnabled(appId)) {
                            finalFile = FileUtils.getFile(host, url)
                        }
                        if (finalFile.exists()) {
                            finalFile.absolutePath
                        } else {
                            val f = File(url)
                            if (f.exists()) {
                                f.absolutePath
                            } else {
                                null
                            }
                        }
                    }
                }
            }
            // Example: sources [ok, missing, ok] with current 2 give current 1. If the clamped
            // index names a dropped source, the viewer opens at 0.
            if (url != null && (url.isValidWebUrl() || File(url).exists())) {
                // the current source's place among the sources that are shown
                if (i == index) current = urls.size
                // Only type "image" becomes 1; any other value, including an unknown one, becomes
                // 2.
                val mediaType = when (type) {
                    "image" -> 1
                    else -> 2
                }
                urls.add(
                    MediaViewerData(
                        mediaType, url, poster, showMenu
                    )
                )
            }
        }
        if (urls.isEmpty()) {
            callback.onFail(apiFail("previewMedia", "No medias, sources may not exist."))
            return
        }
        val savePath = storeDirProvider.dirForWrite.absolutePath
        IntentsKt.startMediaViewer(activity, appId, urls, current, savePath, null)
        callback.onSuccess(null)
    }

    /**
     * Checks that src names an existing, valid local image, then starts ImageEditeActivity through
     * the callback with request code 1019. onActivityResult turns that result into tempFilePath.
     * The type argument becomes the editor mode.
     */
    fun editImage(type: String, params: JSONObject, callback: ICallback) {
        val src = params.optString("src")
        if (src.isEmpty()) {
            callback.onFail(
                apiFail(
                    callback.event.name,
                    "parameter error: parameter.src should be not empty string"
                )
            )
            return
        }

        // Remote images are not downloaded for editing, so any valid web URL fails here.
        if (src.isValidWebUrl()) {
            callback.onFail(
                apiFail(
                    callback.event.name,
                    ":Parse imageUrl fail, maybe imageUrl is illegal?"
                )
            )
            return
        }

        val filePath = if (src.startsWith("finfile://")) {
            AbsAppletDirProvider.convertFinFilePath(activity, appConfig, src)
        } else {
            miniAppSourceFilePath(src)
        }
        if (filePath == null) {
            callback.onFail(
                apiFail(
                    callback.event.name,
                    ":Parse imageUrl fail, maybe imageUrl is illegal?"
                )
            )
            return
        }
        var file = File(filePath)
        // When the resolved path does not exist, the ftpkg lookup is tried before failing.
        if (!file.exists() && FtpkgFileManager.isEnabled(appId)) {
            file = FileUtils.getFile(host, filePath)
        }
        if (!file.exists()) {
            callback.onFail(
                apiFail(
                    callback.event.name,
                    ":Parse imageUrl fail, maybe imageUrl is illegal?"
                )
            )
            return
        }

        // Existing is not enough: the file must also pass isValidImage.
        if (!CommonFileUtils.isValidImage(file.absolutePath)) {
            callback.onFail(apiFail(callback.event.name, "image invalid"))
            return
        }
        FLog.d(TAG, "editImage filePath:$filePath")

        //初始化裁剪比例
        var cropScaleStatus = ""
        when (type) {
            "fixedCrop" -> {
                // Only fixedCrop reads cropScale, defaulting to 1:1 and failing when the value is
                // not in supportFixedSize. Other modes send an empty crop scale.
                cropScaleStatus = params.optString("cropScale")
                if (cropScaleStatus.isEmpty()) {
                    cropScaleStatus = "1:1"
                }
                if (!ImageEditeActivity.supportFixedSize.contains(cropScaleStatus)) {
                    callback.onFail(apiFail(callback.event.name, "invalid cropScale"))
                    return
                }
            }
        }
        val dir = tempDirProvider.dirForWrite.absolutePath
        // Started through the call, so that the editor's result answers it (IntentsKt.startImageEdit's intent).
        callback.startActivityForResult(
            Intent(activity, ImageEditeActivity::class.java).putExtra("EXTRA_APP_ID", appId).putExtra("filePath", file.absolutePath)
                .putExtra("imgFileCacheDir", dir).putExtra("imgEditeMode", type).putExtra("imgCropScale", cropScaleStatus), 1019
        )
    }


    /**
     * Builds a path under the applet source directory from src. It returns the path only when its
     * canonical form is the directory itself or lies beneath it. Any other case, or an exception
     * while resolving, gives null.
     */
    private fun miniAppSourceFilePath(src: String): String? {
        val sourcePath = appConfig.getMiniAppSourcePath(activity)
        // A leading slash is dropped so src is read relative to the source path. For example,
        // "/img/a.png" becomes sourcePath followed by img/a.png.
        val filePath = sourcePath + src.removePrefix("/")
        return try {
            val base = File(sourcePath).canonicalFile
            val target = File(filePath).canonicalFile
            // The trailing separator stops a sibling whose name merely starts with the base name,
            // such as src2 next to src, from counting as inside.
            val basePrefix = base.path.trimEnd(File.separatorChar) + File.separator
            // The non-canonical filePath is returned, not target.
            if (target == base || target.path.startsWith(basePrefix)) filePath else null
        } catch (e: Exception) {
            null
        }
    }

    fun compressImage(params: JSONObject, callback: ICallback) {
        val src = params.optString("src")
        val filePath = if (src.startsWith("finfile://")) {
            AbsAppletDirProvider.convertFinFilePath(activity, appConfig, src)
        } else {
            miniAppSourceFilePath(src)
        }
        // An unresolvable src and a missing file both answer with the same errMsg.
        if (filePath == null) {
            callback.onFail(
                JSONObject().also {
                    it.put("errMsg", "compressImage:fail:file doesn't exist")
                }
            )
            return
        }
        var file = File(filePath)
        if (!file.exists() && FtpkgFileManager.isEnabled(appId)) {
            file = FileUtils.getFile(host, filePath)
        }
        if (!file.exists()) {
            callback.onFail(
                JSONObject().also {
                    it.put("errMsg", "compressImage:fail:file doesn't exist")
                }
            )
            return
        }
        // With inJustDecodeBounds, only the size and MIME type are read, not the pixels. A zero or
        // negative size fails below.
        val options = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        val srcWidth = options.outWidth
        val srcHeight = options.outHeight
        if (srcWidth <= 0 || srcHeight <= 0) {
            FLog.w(
                TAG,
                "compressImage error, image width:$srcWidth height:$srcHeight"
            )
            fail(callback, "decode image fail")
            return
        }
        var dstWidth = srcWidth
        var dstHeight = srcHeight
        // Negative values become 0, which means "not given".
        val compressedWidth = params.optInt("compressedWidth").coerceAtLeast(0)
        val compressedHeight = params.optInt("compressedHeight").coerceAtLeast(0)
        if (compressedWidth == 0 && compressedHeight == 0) {
            // use original width/height
        } else if (compressedWidth > 0 && compressedHeight > 0) {
            // When both are given they are used as they are, so the aspect ratio can change.
            dstWidth = compressedWidth
            dstHeight = compressedHeight
        } else if (compressedWidth > 0) {
            // With width only, height follows the source ratio, rounded up. Example: 4000x3000
            // with compressedWidth 1000 gives 1000x750.
            dstWidth = compressedWidth
            dstHeight =
                ceil((compressedWidth * srcHeight).toFloat() / srcWidth).toInt()
        } else {
            // compressHeight > 0
            dstHeight = compressedHeight
            // With height only, width follows the ratio, rounded up. Example: 4000x3000 with
            // compressedHeight 500 gives ceil(666.67) = 667, so 667x500.
            dstWidth =
                ceil((compressedHeight * srcWidth).toFloat() / srcHeight).toInt()
        }
        // The current time is hashed into the name, so compressing the same source twice writes
        // two separate files.
        val fName = "tmp_" + HashUtils.hash("compressImage_$filePath" + "_" + System.currentTimeMillis())
        val mType = options.outMimeType?.lowercase(Locale.getDefault())
        var format: Bitmap.CompressFormat
        // PNG and GIF sources are written as PNG; every other MIME type, including null, is
        // written as JPEG.
        val destName = when (mType) {
            "image/png",
            "image/gif" -> {
                format = Bitmap.CompressFormat.PNG
                "$fName.png"
            }
            else -> {
                format = Bitmap.CompressFormat.JPEG
                "$fName.jpg"
            }
        }
        val destinationPath = File(tempDirProvider.dirForWrite, destName).absolutePath
        val tempFilePath = "finfile://$destName"
        val quality = params.optInt("quality", 80)
        var result = false
        // result is set on the background task and read on the UI thread after the answer is
        // posted there.
        runAsync {
            result = ImageCompressor.compress(
                file.absolutePath, destinationPath,
                dstWidth, dstHeight, format, quality
            )
            activity.runOnUiThread {
                // No answer is sent once onDestroy has run.
                if (destroyed) return@runOnUiThread
                if (result) {
                    callback.onSuccess(JSONObject().put("tempFilePath", tempFilePath))
                } else {
                    // When the first attempt already used the source size, there is nothing
                    // different to retry, so it fails at once.
                    if (dstWidth == srcWidth && dstHeight == srcHeight) {
                        fail(callback, "decode image fail")
                        return@runOnUiThread
                    }
                    FLog.d(
                        TAG,
                        "compressImage error, try original width/height compress again"
                    )
                    // The second attempt writes to the same destination, this time at the source
                    // size.
                    runAsync {
                        result = ImageCompressor.compress(
                            file.absolutePath, destinationPath,
                            srcWidth, srcHeight, format, quality
                        )
                        activity.runOnUiThread {
                            if (destroyed) return@runOnUiThread
                            if (result) {
                                callback.onSuccess(JSONObject().put("tempFilePath", tempFilePath))
                            } else {
                                fail(callback, "decode image fail")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves a local image into the device gallery after the save permission is granted. The three
     * lambdas handle the granted, denied and disallowed cases. Each one reports the outcome for
     * the first requested scope to the scope manager before answering.
     */
    fun authorizeAndRun(
        apiName: String,
        params: JSONObject,
        appletScopeManager: AppletScopeManager,
        requestScope: ScopeRequest,
        callback: ICallback
    ) {
        ActivityWindowUtils.requestSavePermission(activity, {
            // Only the first scope is reported, and first() requires requestScopeList to be
            // non-empty.
            appletScopeManager.authResultCallback(requestScope.requestScopeList.first().scope, true)
            // Empty params, a blank filePath, a missing file and a non-image MIME type each fail
            // without detail.
            if (params.isEmpty()) {
                callback.onFail()
                return@requestSavePermission
            }
            val filePath = params.optString("filePath")
            if (filePath.isNullOrBlank()) {
                callback.onFail()
                return@requestSavePermission
            }
            val file = appConfig.getLocalFile(activity, filePath)
            if (file == null || !file.exists()) {
                callback.onFail()
                return@requestSavePermission
            }
            val mimeType = CommonFileUtils.getMimeType(activity, Uri.fromFile(file))
            if (mimeType.isNullOrBlank() || !mimeType.startsWith("image/")) {
                callback.onFail()
                return@requestSavePermission
            }
            //保存到相册中
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            // DCIM/Camera is created if it is missing, matching the folder passed to
            // saveToMediaStore below.
            val directory = File(path, "/Camera")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // The display name is the current time in milliseconds followed by whatever
            // getExtension returns for filePath.
            val displayName = System.currentTimeMillis().toString() + CommonFileUtils.getExtension(filePath)
            val uri = MediaStoreUtils.saveToMediaStore(
                file, activity, MediaType.IMAGE, displayName,
                Environment.DIRECTORY_DCIM, "Camera"
            )
            // Success depends only on saveToMediaStore returning a URI.
            if (uri != null) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }, {
            appletScopeManager.authResultCallback(requestScope.requestScopeList.first().scope, false)
            unauthorized(callback, apiName, it)
        }, {
            appletScopeManager.authResultCallback(requestScope.requestScopeList.first().scope, false)
            disableAuthorized(callback, apiName)
        })
    }

    /**
     * compressImage checks this flag before answering.
     */
    fun onDestroy() {
        destroyed = true
    }

    companion object {
        private const val TAG = "ImageModuleHandler"
    }

}
