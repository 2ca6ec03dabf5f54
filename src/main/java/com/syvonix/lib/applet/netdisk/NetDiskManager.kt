/*
 * Uploads a local file to the net disk for an applet and also submits user feedback, all through
 * the shared API client with asynchronous Retrofit callbacks. uploadFile splits the file by the
 * configured slice size: a file of at most one slice goes up in a single streamed request, and a
 * larger one is sent slice by slice, where each next slice starts only after the server accepts
 * the previous one. All slices of one upload carry the same random upload id. compatUploadFile
 * wraps uploadFile and turns the returned path into a resource id. When the net disk endpoint
 * answers with HTTP 404, it retries the whole file through the older upload endpoint.
 */
package com.syvonix.lib.applet.netdisk

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID

class NetDiskManager private constructor() {
    companion object {
        /**
         * Fixed message that the upload callbacks report for HTTP 404. compatUploadFile matches
         * this exact string to decide whether to fall back to the old endpoint, so both places
         * must keep the same text.
         */
        private const val ERROR_404 = "URL Not Found 404"
        /**
         * 默认的上传分片大小，单位字节
         */
        const val UPLOAD_SLICE_SIZE_DEFAULT: Int = 1 * 1024 * 1024

        /**
         * Lazily created process-wide singleton; the class keeps no mutable state, so calls from
         * any caller share nothing but this object.
         */
        @JvmStatic
        val instance: NetDiskManager by lazy { NetDiskManager() }
    }

    /**
     * Ceiling division done in BigDecimal so a long total does not lose precision. For example,
     * total 2,500,000 with slice 1,048,576 gives 2.38, rounded up to 3; total 0 gives 0.
     */
    private fun calculationSliceCount(total: Long, sliceSize: Int): Int {
        return BigDecimal(total).divide(BigDecimal(sliceSize), 0, BigDecimal.ROUND_UP).toInt()
    }

    /**
     * Extracts a resource id from an uploaded file path and returns "" for a null or empty path.
     */
    private fun getPathId(resourcePath: String?): String {
        if (resourcePath.isNullOrEmpty()) return ""
        // Captures the last path segment when it is exactly 24 or 16 characters with no '/' or
        // '?', followed by a query string or the end. For example, "…/files/abcdefghijklmnop?x=1"
        // yields "abcdefghijklmnop". Any other path is returned unchanged.
        val regex = ".*\\/([^/?]{24}|[^/?]{16})(\\?.*|$)".toRegex()
        val matchResult = regex.find(resourcePath)
        if (null != matchResult) {
            return matchResult.groupValues[1]
        }
        return resourcePath
    }

    /**
     * Clamps a long byte count to Int.MAX_VALUE so it can size a ByteArray without the wrap-around
     * that a plain toInt would cause.
     */
    private fun Long.toIntSafety(): Int {
        return if (this > Int.MAX_VALUE) {
            Int.MAX_VALUE
        } else {
            this.toInt()
        }
    }

    /**
     * 兼容老接口参数名为uploadFile的上传
     */
    fun compatUploadFile(
        context: Context,
        config: FinStoreConfig,
        file: File,
        callback: FinCallback<UploadResponse>
    ) {
        // Runs the normal upload first. On success, the returned path is reduced to a resource id
        // so callers of the old API get the same response shape.
        uploadFile(context, config, file, object : FinSimpleCallback<NetDiskUploadResponse>() {
            override fun onSuccess(result: NetDiskUploadResponse) {
                callback.onSuccess(UploadResponse(resourceID = getPathId(result.path)))
            }

            override fun onError(code: Int, message: String?) {
                // Only a 404 from the new endpoint, signalled by the sentinel message, triggers
                // the old-endpoint retry; every other error passes straight through with its code.
                if (message == ERROR_404) {
                    // Shadows the FinStoreConfig parameter with its JSON form, which the old
                    // endpoint takes as a string argument.
                    val config = getGSon().toJson(config)
                    // The old endpoint takes the whole file in one streamed part, under the form
                    // field name "uploadFile" instead of "file".
                    val fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
                    val uploadFile: MultipartBody.Part =
                        MultipartBody.Part.createFormData("uploadFile", file.name, fileBody)
                    ApiClientProvider.getApi()
                        .oldUpload(config, file = uploadFile)
                        .enqueue(object : Callback<ApiResponse<NetDiskOldUploadResponse>> {
                            override fun onResponse(
                                call: Call<ApiResponse<NetDiskOldUploadResponse>>,
                                response: Response<ApiResponse<NetDiskOldUploadResponse>>
                            ) {
                                if (response.isSuccessful()) {
                                    val body = response.body() as ApiResponse<NetDiskOldUploadResponse>
                                    // A successful HTTP status can still carry a business error,
                                    // or an OK status with no data. Both cases are turned into a
                                    // localized error from the body's errcode.
                                    if (body.isOk() && body.data != null) {
                                        callback.onSuccess(UploadResponse(resourceID = body.data!!.resourceID))
                                    } else {
                                        ApiError.getError(
                                            context,
                                            body.errcode
                                        ).run {
                                            callback.onError(errCode, this.message)
                                        }
                                    }
                                } else {
                                    FLog.d("RestUtil", "response is not successful:$response")
                                    ApiError.convert(response).let {
                                        callback.onError(
                                            it.getErrorLocalCode(context),
                                            it.getErrorMsg(context)
                                        )
                                    }
                                }
                            }

                            override fun onFailure(
                                call: Call<ApiResponse<NetDiskOldUploadResponse>>,
                                t: Throwable
                            ) {
                                FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                                // Transport failures are reported with the fixed code 12000 and a
                                // localized network-error string, matching the new-endpoint upload
                                // paths.
                                callback.onError(
                                    12000,
                                    context.getString(R.string.fin_applet_error_code_net_work_error)
                                )
                            }
                        })
                } else {
                    callback.onError(code, message)
                }
            }
        })
    }

    fun uploadFile(context: Context, config: FinStoreConfig, file: File, callback: FinCallback<NetDiskUploadResponse>) {
        // One random id is created for each upload call and passed unchanged to every slice, which
        // ties the slices of the same file together.
        val uploadId: String = UUID.randomUUID().toString()
        val fileSize: Long = file.length()
        val sliceSize: Int = config.netDiskUploadSliceSize
        val sliceCount: Int = calculationSliceCount(fileSize, sliceSize)
        // Slice numbers are 1-based, so a one-slice or empty upload is sent as slice 1 of 1 with
        // the file streamed directly rather than read into memory.
        if (sliceCount <= 1) {
            uploadFileUsingOnePiece(context, config, uploadId, file, callback)
        } else {
            // Slice numbering starts at 1; each slice request triggers the next one from its
            // response callback.
            uploadFileUsingSlice(context, config, sliceCount, sliceSize, 1, uploadId, file, callback)
        }
    }

    /**
     * Sends feedback and reports the outcome through plain lambdas. Errors carry only a message
     * string, with no code.
     */
    fun submitFeedback(
        config: FinStoreConfig,
        req: FeedbackReq,
        onSuccess: () -> Unit,
        onError: (msg: String) -> Unit
    ) {
        ApiClientProvider.getApi()
            .submitFeedback(getGSon().toJson(config), req)
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(
                    call: Call<ApiResponse<Any>>,
                    response: Response<ApiResponse<Any>>
                ) {
                    if (response.isSuccessful()) {
                        val body = response.body() as ApiResponse<Any>
                        if (body.isOk()) {
                            onSuccess()
                        } else {
                            // The server's own error message is passed through as-is, without
                            // mapping it through ApiError.getError as the upload paths do.
                            onError(body.errMsg)
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        ApiError.convert(response).let {
                            val errorMsg = it.errorMsg
                            // Prefers the parsed error message and falls back to the raw error
                            // body when that message is null or blank.
                            val errorMsgStr = if (errorMsg.isNullOrBlank()) {
                                it.bodyError
                            } else {
                                errorMsg
                            }
                            val exception = Throwable(errorMsgStr)
                            onError(exception.localizedMessage ?: "Unexpected exception")
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<Any>>, error: Throwable) {
                    FLog.d("RestUtil", "request onFailure:" + error.localizedMessage)
                    // A transport failure with no message still reaches onError, through the fixed
                    // fallback text.
                    onError(error.localizedMessage ?: "Unexpected exception")
                }
            })

    }

    private fun uploadFileUsingOnePiece(
        context: Context,
        config: FinStoreConfig,
        uploadId: String,
        file: File,
        callback: FinCallback<NetDiskUploadResponse>
    ) {
        val config = getGSon().toJson(config)
        // The file is streamed from disk by the request body rather than read into memory, so a
        // single-piece upload needs no buffer.
        val fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        val uploadFile: MultipartBody.Part = MultipartBody.Part.createFormData("file", file.name, fileBody)
        ApiClientProvider.getApi()
            .upload(config, 1, 1, uploadId, file = uploadFile)
            .enqueue(object : Callback<ApiResponse<NetDiskUploadResponse>> {
                override fun onResponse(
                    call: Call<ApiResponse<NetDiskUploadResponse>>,
                    response: Response<ApiResponse<NetDiskUploadResponse>>
                ) {
                    if (response.isSuccessful()) {
                        val body = response.body() as ApiResponse<NetDiskUploadResponse>
                        if (body.isOk() && body.data != null) {
                            callback.onSuccess(body.data!!)
                        } else {
                            ApiError.getError(
                                context,
                                body.errcode
                            ).run {
                                callback.onError(errCode, message)
                            }
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        ApiError.convert(response).let {
                            val errorCode = it.errorCode
                            // HTTP 404 is reported with the sentinel message so compatUploadFile
                            // can detect it; other statuses get a localized code and message.
                            if (errorCode == 404) {
                                callback.onError(errorCode, ERROR_404)
                            } else {
                                callback.onError(
                                    it.getErrorLocalCode(
                                        context
                                    ), it.getErrorMsg(context)
                                )
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<NetDiskUploadResponse>>, error: Throwable) {
                    FLog.d("RestUtil", "request onFailure:" + error.localizedMessage)
                    callback.onError(
                        12000,
                        context.getString(R.string.fin_applet_error_code_net_work_error)
                    )
                }
            })
    }

    /**
     * Uploads one slice and then, from the response callback, calls itself for the next slice. The
     * chain stops at sliceCount or at the first error, and each error is reported once through
     * callback.
     */
    private fun uploadFileUsingSlice(
        context: Context,
        config: FinStoreConfig,
        sliceCount: Int,
        sliceSize: Int,
        sliceNum: Int,
        originId: String,
        file: File,
        callback: FinCallback<NetDiskUploadResponse>
    ) {
        val fileSize: Long = file.length()
        // Start byte of this slice. For example, slice 3 with a 1,048,576-byte slice size starts
        // at 2,097,152. The multiply is done in Long to avoid Int overflow on large files.
        val offset: Long = (sliceNum - 1) * sliceSize.toLong()
        val inputStream = FileInputStream(file)
        val inputStreamByteSize = (fileSize - offset).toIntSafety()
        // The buffer is a full slice except for the last one. For example, a 2,500,000-byte file
        // at slice 3 has 402,848 bytes left, so the buffer is that size.
        val byteArray = ByteArray(minOf(inputStreamByteSize, sliceSize))
        // The file is reopened for each slice; use closes the stream even if skip or read throws.
        inputStream.use {
            inputStream.skip(offset)
            inputStream.read(byteArray)
        }
        // Serialized into a separate name so the original FinStoreConfig is still available to
        // pass to the next slice's recursive call.
        val configJson = getGSon().toJson(config)
        val fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), byteArray)
        val uploadFile: MultipartBody.Part = MultipartBody.Part.createFormData("file", file.name, fileBody)
        ApiClientProvider.getApi()
            .upload(configJson, sliceCount, sliceNum, originId, file = uploadFile)
            .enqueue(object : Callback<ApiResponse<NetDiskUploadResponse>> {
                override fun onResponse(
                    call: Call<ApiResponse<NetDiskUploadResponse>>,
                    response: Response<ApiResponse<NetDiskUploadResponse>>
                ) {
                    if (response.isSuccessful()) {
                        val body = response.body() as ApiResponse<NetDiskUploadResponse>
                        if (body.isOk() && body.data != null) {
                            // Slices are sent strictly one after another: the next one is read and
                            // sent only after the server has accepted this one.
                            if (sliceNum < sliceCount) {
                                // The next call reads the file synchronously inside this callback,
                                // so an IOException from that read is caught here and reported as
                                // error 12000.
                                try {
                                    uploadFileUsingSlice(
                                        context,
                                        config,
                                        sliceCount,
                                        sliceSize,
                                        sliceNum + 1,
                                        originId,
                                        file,
                                        callback
                                    )
                                } catch (e: IOException) {
                                    FLog.d("RestUtil", "read slice failed:" + e.localizedMessage)
                                    callback.onError(12000, e.localizedMessage)
                                }
                            } else {
                                // Only the response to the final slice is delivered to the caller;
                                // responses to earlier slices are used only to continue the chain.
                                callback.onSuccess(body.data!!)
                            }
                        } else {
                            ApiError.getError(
                                context,
                                body.errcode
                            ).run {
                                callback.onError(errCode, message)
                            }
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        ApiError.convert(response).let {
                            val errorCode = it.errorCode
                            if (errorCode == 404) {
                                callback.onError(errorCode, ERROR_404)
                            } else {
                                callback.onError(
                                    it.getErrorLocalCode(
                                        context
                                    ), it.getErrorMsg(context)
                                )
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ApiResponse<NetDiskUploadResponse>>, error: Throwable) {
                    FLog.d("RestUtil", "request onFailure:" + error.localizedMessage)
                    callback.onError(
                        12000,
                        context.getString(R.string.fin_applet_error_code_net_work_error)
                    )
                }
            })
    }
}
