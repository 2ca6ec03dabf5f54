/*
 * Runs a face liveness check through the RenlaRel SDK and returns the outcome to the calling
 * activity. onCreate reads the business token, host and URL path from the intent, copies the
 * detection model from assets to storage and starts a pre-check with this activity as callback. A
 * pre-check that ends with code 1000 starts liveness detection on the UI thread, and
 * onDetectFinish packs the face picture and an optional file path into the result. Every exit,
 * success or failure, sets RESULT_OK, reports the outcome in the "status" extra and finishes.
 */
package com.obsavel.plugin.yy_face

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.renlarel.face_sdk.listener.RenlaRelDetectCallbackWithFile
import com.renlarel.face_sdk.listener.RenlaRelLiveLocalFileInfo
import com.renlarel.face_sdk.listener.RenlaRelPreCallback
import com.renlarel.face_sdk.manager.RenlaRelLiveManager
import java.io.File

class RenlaRelFaceActivity : Activity(), RenlaRelDetectCallbackWithFile, RenlaRelPreCallback {
    private var renlaRelLiveManager: RenlaRelLiveManager? = null
    private var bizToken: String = ""
    private var host: String = DEFAULT_HOST
    private var urlPath: String = DEFAULT_URL_PATH

    companion object {
        const val EXTRA_BIZ_TOKEN = "biz_token"
        const val EXTRA_HOST = "host"
        const val EXTRA_URL_PATH = "url_path"
        const val RESULT_STATUS = "status"
        const val RESULT_ERROR_MESSAGE = "errorMessage"
        const val RESULT_FACE_PICTURE = "facePicture"
        const val RESULT_ENCRYPT_FILE_PATH = "encryptFilePath"
        const val STATUS_SUCCESS = "success"
        const val STATUS_FAIL = "fail"
        private const val TAG = "RenlaRelFaceActivity"
        /**
         * The same code marks success for both the pre-check and the detection callback.
         */
        private const val RENLAREL_SUCCESS_CODE = 1000
        private const val DEFAULT_HOST = "https://api.face.example"
        private const val DEFAULT_URL_PATH = "/renlarel/v3/sdk/internal/get_license_and_config"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing token becomes an empty string, so the check below catches missing and empty
        // tokens alike.
        bizToken = intent.getStringExtra(EXTRA_BIZ_TOKEN).orEmpty()
        // A missing or empty host or path falls back to the default in the companion object.
        host = intent.getStringExtra(EXTRA_HOST)?.takeIf { it.isNotEmpty() } ?: DEFAULT_HOST
        urlPath = intent.getStringExtra(EXTRA_URL_PATH)?.takeIf { it.isNotEmpty() } ?: DEFAULT_URL_PATH

        if (bizToken.isEmpty()) {
            Log.e(TAG, "biz_token is empty")
            setResultFail("biz_token 为空")
            finish()
            return
        }

        renlaRelLiveManager = RenlaRelLiveManager.getInstance()

        // preDetect takes the model as a file path, so the asset must be written out first; a
        // failure ends the activity with a fail result.
        val modelPath = saveModelFromAssets()
        if (modelPath.isNullOrEmpty()) {
            Log.e(TAG, "model path is null")
            setResultFail("模型文件加载失败")
            finish()
            return
        }

        // The URL path reaches the SDK only through this extras map under the key "url_path"; the
        // language argument is fixed to "zh".
        val extrasMap = hashMapOf<String, Any>("url_path" to urlPath)
        renlaRelLiveManager?.preDetect(
            this,
            bizToken,
            "zh",
            host,
            modelPath,
            extrasMap,
            this
        )
    }

    override fun onPreStart() {
        Log.d(TAG, "onPreStart")
    }

    override fun onPreFinish(token: String?, errorCode: Int, errorMessage: String?) {
        Log.d(TAG, "onPreFinish errorCode=$errorCode errorMessage=$errorMessage")
        if (errorCode == RENLAREL_SUCCESS_CODE) {
            // Detection is started through runOnUiThread so it runs on the main thread whichever
            // thread delivers this callback.
            runOnUiThread { startLiveness() }
        } else {
            setResultFail(errorMessage ?: "预检测失败")
            finish()
        }
    }

    override fun onDetectFinish(
        token: String?,
        errorCode: Int,
        errorMessage: String?,
        facePicture: String?,
        fileInfo: RenlaRelLiveLocalFileInfo?
    ) {
        Log.d(TAG, "onDetectFinish errorCode=$errorCode errorMessage=$errorMessage")
        // Success needs both the success code and a non-null picture; any other case returns the
        // SDK message or a default one.
        if (errorCode == RENLAREL_SUCCESS_CODE && facePicture != null) {
            val resultIntent = Intent().apply {
                putExtra(RESULT_STATUS, STATUS_SUCCESS)
                putExtra(RESULT_FACE_PICTURE, facePicture)
                fileInfo?.let {
                    // 优先使用加密文件路径，没有时退回视频文件路径
                    val path = it.filePath?.takeIf { p -> p.isNotEmpty() } ?: it.videoFilePath
                    // The path extra is added only when non-empty, so callers must treat
                    // encryptFilePath as optional.
                    if (path?.isNotEmpty() == true) {
                        Log.d(TAG, "encrypt file path: $path")
                        putExtra(RESULT_ENCRYPT_FILE_PATH, path)
                    }
                }
            }
            setResult(Activity.RESULT_OK, resultIntent)
        } else {
            setResultFail(errorMessage ?: "人脸检测失败")
        }
        finish()
    }

    private fun startLiveness() {
        try {
            renlaRelLiveManager?.setVerticalDetectionType(0)
            renlaRelLiveManager?.startDetectForLivenessFile(this)
        } catch (e: Exception) {
            Log.e(TAG, "startDetectForLivenessFile failed", e)
            setResultFail(e.message?.takeIf { it.isNotBlank() } ?: "拉起人脸识别失败")
            finish()
        }
    }

    private fun saveModelFromAssets(): String? {
        // Uses a "renlarel" folder in the app's external files dir, or the internal files dir when
        // getExternalFilesDir returns null.
        val baseDir = getExternalFilesDir("renlarel") ?: filesDir
        val modelDir = File(baseDir, "model")
        if (!modelDir.exists()) {
            if (!modelDir.mkdirs()) {
                Log.e(TAG, "model dir create failed: ${modelDir.absolutePath}")
                return null
            }
        }
        val modelFile = File(modelDir, "facelivemodel.bin")
        // The asset is copied on every call, overwriting any earlier copy; any exception during
        // the copy yields null.
        return try {
            assets.open("facelivemodel.bin").use { inputStream ->
                modelFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            modelFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "saveModelFromAssets error", e)
            null
        }
    }

    private fun setResultFail(errorMessage: String?) {
        val resultIntent = Intent().apply {
            putExtra(RESULT_STATUS, STATUS_FAIL)
            putExtra(RESULT_ERROR_MESSAGE, errorMessage)
        }
        // Failures also use RESULT_OK, so callers must read the "status" extra, not the result
        // code, to tell success from failure.
        setResult(Activity.RESULT_OK, resultIntent)
    }
}
