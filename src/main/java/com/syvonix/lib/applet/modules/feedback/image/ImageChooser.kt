/*
 * Handles a mini-program request to pick images from the album or to take a photo, and returns
 * their temporary paths and sizes as JSON. chooseImage reads the request, stores the count and
 * compression choices in fields, and then opens the album, the camera, or a bottom sheet to choose
 * between them. Results from the system picker and the camera come back through onActivityResult,
 * and results from the optional reflective picker come back through its own callback. Every path
 * then passes its files to handleResult on a single background thread. handleResult copies each
 * file into the applet temp directory, compresses it if needed, and posts success or failure back
 * on the UI thread.
 */
package com.syvonix.lib.applet.modules.feedback.image

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.camera.capture.core.CameraCaptureBuilder
import com.syvonix.lib.applet.camera.capture.core.result.PhotoResultParser
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.compressImage
import com.syvonix.lib.applet.modules.ext.fixOrientationInFile
import com.syvonix.lib.applet.modules.ext.readOrientation
import com.syvonix.lib.applet.modules.ext.removeDots
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.PermissionConfig
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.MediaPickerHelper
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ImageChooser(
    private val activity: FragmentActivity,
    private val finContext: FinContext,
    appConfig: AppConfig
) {
    /**
     * One worker thread, so the results of separate picks are copied and compressed one at a time
     * and never in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Assigned only on the take-photo path, just before its handleResult task is queued.
     */
    private var fileInfo: FileInfo? = null
    /**
     * These three fields are set per chooseImage call and read later by handleResult on the
     * executor thread, so a new chooseImage call before a pending result is handled changes how
     * that result is processed.
     */
    private var needCompress = false
    private var compressed = false
    private var maxCount = 0

    private val contentResolver: ContentResolver by lazy { activity.contentResolver }
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(activity, appConfig)
    }

    /**
     * Only the first maxCount entries are processed when maxCount is positive. Entries with a null
     * FileInfo, null uri, or null or blank path are skipped silently, so the result arrays can be
     * shorter than the input.
     */
    private fun handleResult(photos: List<FileInfo?>, callback: ICallback) {
        FLog.d(TAG, "handleResult photos: $photos")
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()
        // When maxCount is 0, any non-empty list is reported as over-chosen even though nothing is
        // trimmed. For example, 3 photos with maxCount 0 gives true.
        val isOverChoose = photos.size > maxCount
        val choose = if (maxCount > 0) photos.take(maxCount) else photos
        try {
            choose.forEach {
                it ?: return@forEach
                val uri = it.uri ?: return@forEach
                val realPath = it.path ?: return@forEach
                if (realPath.isBlank()) {
                    return@forEach
                }

                val resultItem = JSONObject()
                // A random UUID is hashed, so repeated picks of the same source never overwrite an
                // earlier temp copy. The source file's extension is kept so that compressImage can
                // recognise the format.
                val tmpName = "tmp_" + HashUtils.hash(UUID.randomUUID().toString()) + CommonFileUtils.getExtension(realPath)
                val file = File(tempDirProvider.dirForWrite, tmpName)
                val copied = CommonFileUtils.copyFile(contentResolver.openInputStream(uri), file.absolutePath)
                FLog.d(TAG, "handleResult copy result=$copied")
                if (copied) {
                    val fileSize = file.length()

                    FLog.d(TAG, ("handleResult compressWhenChooseImage : $needCompress"))
                    // compressed is set by the reflective picker when it has already shrunk the
                    // images, which avoids compressing them twice.
                    val destFile = if (needCompress && !compressed) {
                        // The EXIF orientation is read before the in-place compression overwrites
                        // the file, then written again to the result.
                        val orientation = file.readOrientation()
                        // compressImage writes back to the same path and returns its argument, so
                        // destFile is the same File as file.
                        val destFile = compressImage(file)
                        destFile.absolutePath.fixOrientationInFile(destFile.absolutePath, orientation)
                        destFile
                    } else {
                        file
                    }

                    val destFileSize = destFile.length()
                    FLog.d(
                        TAG, "result: file:" + file.absolutePath
                            + " dstFile:" + destFile.absolutePath
                    )
                    FLog.d(TAG, "result: size:$fileSize dstSize:$destFileSize")
                    FLog.d(TAG, "handleResult tempFilePaths1=$tempFilePaths destFile=$destFile")
                    // Copied files are reported under the finfile scheme by bare file name, so
                    // they are resolved against the temp directory rather than by full path.
                    tempFilePaths.put("finfile://${destFile.name}")
                    FLog.d(TAG, "handleResult tempFilePaths2=$tempFilePaths")
                    resultItem.put("path", "finfile://${destFile.name}")
                    resultItem.put("size", CommonFileUtils.getFileSize(destFile.absolutePath))
                } else {
                    // If the copy fails, the original path is reported under the file scheme and
                    // no compression is attempted.
                    tempFilePaths.put("file:$realPath")
                    resultItem.put("path", "file:$realPath")
                    resultItem.put("size", CommonFileUtils.getFileSize(realPath))
                }

                tempFiles.put(resultItem)
            }

            val result = JSONObject()
            result.put("tempFilePaths", tempFilePaths)
            result.put("tempFiles", tempFiles)
            result.put("isOverChoose", isOverChoose)
            // Both outcomes are posted to the UI thread because this method runs on the executor
            // thread.
            activity.runOnUiThread { callback.onSuccess(result) }
        } catch (e: Exception) {
            FLog.e(TAG, "chooseImage assemble result exception!")
            activity.runOnUiThread { callback.onFail() }
        }
    }

    /**
     * Only png, jpg and jpeg, matched case-insensitively against the removeDots result, are
     * compressed, and always in place with the same 409600 value. Any other suffix or a blank one
     * leaves the file unchanged.
     */
    private fun compressImage(srcFile: File): File {
        val suffix = srcFile.name.removeDots()
        if (!suffix.isBlank()) {
            if (suffix.equals("png", true)) {
                srcFile.absolutePath.compressImage(srcFile.absolutePath, Bitmap.CompressFormat.PNG, 400 * 1024L)
            } else if (suffix.equals("jpg", true) || suffix.equals("jpeg", true)) {
                srcFile.absolutePath.compressImage(srcFile.absolutePath, Bitmap.CompressFormat.JPEG, 400 * 1024L)
            }
        }
        return srcFile
    }

    /**
     * Any result other than RESULT_OK fails the request before the request code is checked, so a
     * user cancel in either the picker or the camera is reported as a failure.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != RESULT_OK) {
            callback.onFail()
            return
        }

        when (requestCode) {
            // Result of the system picker opened by chooseAlbum.
            REQUEST_CODE_PICK_IMAGE -> {
                if (data == null) {
                    callback.onFail()
                    return
                }

                val photos = mutableListOf<FileInfo>()
                // The picker returns several images in clipData and a single image in data.data.
                // The realPath resolved here may be null, in which case handleResult drops the
                // entry.
                val clipData = data.clipData
                if (clipData == null) {
                    //单选
                    val realPath = CommonFileUtils.getPath(activity, data.data)
                    photos.add(FileInfo(data.data, realPath))
                } else {
                    //多选
                    for (i in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(i).uri
                        val realPath = CommonFileUtils.getPath(activity, uri)
                        photos.add(FileInfo(uri, realPath))
                    }
                }
                executor.execute { handleResult(photos, callback) }
            }
            // Result of the capture screen started by openCamera, which saved the photo into the
            // temp directory.
            REQUEST_CODE_TAKE_PHOTO -> {
                val result = PhotoResultParser.getPhoto(data)
                if (result == null) {
                    callback.onFail()
                    return
                }
                val file = File(result.path)
                val uri = CommonFileUtils.getUriForFile(activity, file)
                fileInfo = FileInfo(uri, file.absolutePath)
                // A single-element list is passed, so isOverChoose is true only when maxCount is
                // 0.
                executor.execute { handleResult(listOf(fileInfo), callback) }
            }
            else -> {
                // Request codes this class did not issue are reported as a cancel.
                callback.cancelAsFail()
            }
        }
    }

    /**
     * Fails at once if sourceType is missing or empty. Otherwise it resets the per-request state
     * before any picker is shown.
     */
    fun chooseImage(apiName: String, params: JSONObject, callback: ApiHandler.ApiCallback) {
        val sourceType = params.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val sourceCount = sourceType.length()
        if (sourceCount < 1) {
            callback.onFail()
            return
        }

        val sizeType = params.optJSONArray("sizeType")
        // Compression is skipped only when sizeType is exactly ["original"]. For example,
        // ["original","compressed"] has length 2, so needCompress is true, and a missing sizeType
        // also gives true.
        needCompress = sizeType == null || sizeType.length() != 1 || sizeType[0] != "original"
        compressed = false
        maxCount = params.optInt("count", 9)
        val camera = params.optString("camera", "back")
        val appId = params.optString("appId", "")

        // With one source, only the exact value album opens the album, and any other value,
        // including an unknown one, opens the camera.
        if (sourceCount == 1) {
            if (sourceType.optString(0) == "album") {
                chooseFromAlbumOrCamera(apiName, callback, appId, sizeType)
            } else {
                openCamera(apiName, camera, appId, callback)
            }
            return
        }

        // Unknown sourceType values get no menu item, but their index is still used up. The Cancel
        // item takes id sourceCount, so it never collides with a source index.
        val menuItems = mutableListOf<MenuItem>()
        for (i in 0 until sourceCount) {
            val value = sourceType.optString(i)
            if ("album" == value) {
                menuItems.add(
                    BottomSheetMenuItem(
                        activity,
                        i,
                        activity.getString(R.string.fin_applet_album),
                        null
                    )
                )
            } else if ("camera" == value) {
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
        menuItems.add(
            BottomSheetMenuItem(
                activity,
                sourceCount,
                activity.getString(R.string.fin_applet_cancel),
                null
            )
        )

        val style = ThemeModeUtil.getBottomSheetStyle(finContext.finAppConfig.uiConfig, activity)
        BottomSheet.Builder(activity, style)
            .setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {
                // Guards against a second selection in the same sheet. The flag also tells
                // onSheetDismissed whether a result was already reported.
                private var handled: Boolean = false
                override fun onSheetItemSelected(
                    sheet: BottomSheet,
                    item: MenuItem,
                    `object`: Any?
                ) {
                    if (handled) {
                        return
                    }
                    val title = item.title
                    // Items are matched by their displayed title, not by id, so the album and
                    // camera strings must differ from each other and from the cancel string.
                    when {
                        title.toString() == activity.getString(R.string.fin_applet_album) -> chooseFromAlbumOrCamera(
                            apiName, callback, appId, sizeType
                        )
                        title.toString() == activity.getString(R.string.fin_applet_camera) -> openCamera(
                            apiName,
                            camera,
                            appId,
                            callback
                        )
                        else -> callback.onFail(apiFail(apiName))
                    }

                    handled = true
                }

                override fun onSheetShown(sheet: BottomSheet, `object`: Any?) {
                }

                // Closing the sheet without choosing anything fails the request exactly once.
                override fun onSheetDismissed(sheet: BottomSheet, `object`: Any?, dismissType: Int) {
                    if (!handled) {
                        callback.onFail(apiFail(apiName))
                    }
                }
            })
            .create().show()
    }

    /**
     * Uses the media picker loaded by reflection when the class is present and reports an image
     * engine. Otherwise it falls back to the system picker through chooseAlbum.
     */
    private fun chooseFromAlbumOrCamera(
        apiName: String,
        callback: ApiHandler.ApiCallback,
        appId: String,
        sizeType: JSONArray?
    ) {
        try {
            val clalssPath = "com.syvonix.mop.picker.MediaPickerAppletHandler"
            // Throws when the picker class is absent. The catch below turns that into the
            // chooseAlbum fallback.
            val aClass = Class.forName(clalssPath)
            val handler = aClass.getConstructor(null).newInstance() as IMediaPickerAppletHandler
            if (handler.hasImageEngineDelegate()) {
                val mediaTypeArray = listOf("image")
                activity.askForPermissions(
                    *PermissionConfig.getReadPermissionArray(activity, mediaTypeArray)
                )
                    .onGranted {
                        // The fourth argument is true only when sizeType has exactly two entries.
                        // The picker's results skip onActivityResult and go straight to
                        // handleResult.
                        handler.chooseMedia(
                            activity,
                            appId,
                            maxCount,
                            sizeType?.length() == 2,
                            mediaTypeArray,
                            { c, photos ->
                                if (photos == null || photos.isEmpty()) {
                                    callback.onFail()
                                } else {
                                    // The flag stays set until the next chooseImage call and is read
                                    // by handleResult.
                                    compressed = c
                                    executor.execute { handleResult(photos, callback) }
                                }
                            },
                            {
                                callback.cancelAsFail()
                            },
                            { scopes ->
                                callback.unauthorized(apiName, scopes)
                            }
                        )
                    }.onDenied { scopes ->
                        callback.unauthorized(apiName, scopes)
                        // The callback is told about the denial before the toast is shown, so the
                        // caller learns of it even if the toast is ignored.
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.fin_applet_album_permission_denied),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .onDisallowByApplet {
                        callback.disableAuthorized(apiName)
                    }
                    .go()
            } else {
                chooseAlbum(apiName, callback)
            }
        } catch (e: Exception) {
            // Any exception thrown while the reflective picker is set up sends the request to the
            // system picker instead of failing it.
            e.printStackTrace()
            chooseAlbum(apiName, callback)
        }
    }

    private fun chooseAlbum(apiName: String, callback: ApiHandler.ApiCallback) {
        // Multi-select is enabled only when more than one image is allowed. The chosen images
        // return through onActivityResult with REQUEST_CODE_PICK_IMAGE, and the lambda only
        // reports failure.
        MediaPickerHelper.pickImage(activity, maxCount > 1, REQUEST_CODE_PICK_IMAGE, null) {
            callback.onFail(apiFail(apiName))
        }
    }

    private fun openCamera(
        apiName: String, camera: String, appId: String,
        callback: ApiHandler.ApiCallback
    ) {
        // Two checks run in order: the applet's camera scope first, then the Android CAMERA
        // permission. Capture starts only if both pass.
        val scopeManager = AppletScopeManager(activity, appId)
        val scopeRequest = ScopeRequest().apply { addScope("scope.camera") }
        scopeManager.requestScope(
            activity, finContext.finAppInfo, finContext.finAppConfig, scopeRequest
        ) { authSuccess ->
            if (!authSuccess) {
                // The denial is recorded with the scope manager before the caller is told.
                scopeManager.authResultCallback("scope.camera", false)
                callback.authDeny(apiName)
                return@requestScope
            }
            activity.askForPermissions(
                Manifest.permission.CAMERA
            ).onGranted {
                val option = CameraCaptureBuilder(activity)
                option.setMediaType("IMAGE")
                // Any camera value other than front, including an unknown one, uses the back
                // camera.
                option.setFrontCamera(camera == "front")
                // Saving into the temp directory keeps the photo alongside the copies handleResult
                // makes. The result returns through onActivityResult with REQUEST_CODE_TAKE_PHOTO.
                option.setSavePath(tempDirProvider.dirForWrite.absolutePath)
                option.start(appId, REQUEST_CODE_TAKE_PHOTO)
            }.onDenied { scopes ->
                callback.unauthorized(apiName, scopes)
            }.onDisallowByApplet {
                callback.disableAuthorized(apiName)
            }.go()
        }
    }

    companion object {
        const val TAG = "ImageHandler"
        /**
         * onActivityResult uses these two request codes to tell picker results from camera
         * results, so they must not clash with other codes the host activity uses.
         */
        const val REQUEST_CODE_PICK_IMAGE = 1017
        const val REQUEST_CODE_TAKE_PHOTO = 1018
    }
}
