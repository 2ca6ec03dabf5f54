package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.model.Error

/**
 * A failed store call: the code the SDK reports (an HTTP status after [convert], a local code
 * after [withError] or [translateSpecificError]), the store's own error code and message, and the
 * raw error body.
 */
class ApiError(
    var errorCode: Int = 0,
    var errcode: String? = null,
    var errorMsg: String = "",
    var bodyError: String = ""
) {
    var httpStatusCode: Int = 0

    /** The same failure under a local code and message; the store's details are kept. */
    fun translateSpecificError(code: Int, msg: String, context: Context): ApiError =
        ApiError(code, errcode, msg, bodyError).also { it.httpStatusCode = httpStatusCode }

    fun getErrorLocalCode(context: Context): Int = errorCode

    fun getErrorMsg(context: Context): String = errorMsg.ifBlank { bodyError }

    /** A store failure carries no title of its own: the failure screen titles it by its code. */
    fun getErrorTitle(context: Context): String = ""

    companion object {
        @JvmStatic
        fun withError(msg: String, code: Int): ApiError = ApiError(code, null, msg, "")

        /** Reads an unsuccessful reply: its status, and the envelope's code and message if the body has one. */
        @JvmStatic
        fun convert(response: retrofit2.Response<*>): ApiError {
            val body = try {
                response.errorBody()?.string().orEmpty()
            } catch (e: Exception) {
                ""
            }
            val envelope = try {
                gSon.fromJson(body, ApiResponse::class.java)
            } catch (e: Exception) {
                null
            }
            return ApiError(response.code(), envelope?.errcode, envelope?.errMsg.orEmpty(), body)
                .also { it.httpStatusCode = response.code() }
        }

        /** A failed download: its status and body. */
        @JvmStatic
        fun convert(response: okhttp3.Response): ApiError {
            val body = try {
                response.body()?.string().orEmpty()
            } catch (e: Exception) {
                ""
            }
            return ApiError(response.code(), null, "", body).also { it.httpStatusCode = response.code() }
        }

        /** A store reply whose envelope is not OK, as the failure shown to the user. */
        @JvmStatic
        fun getError(context: Context, errcode: String?): Error =
            Error(12000, "", errcode.orEmpty())
    }
}
