/*
 * Bridges the favorite-applets Retrofit call to the FavoriteAppletsCallback's callback. Transport
 * failures report code 12000 with the localized network-error string. Successful responses deliver
 * the body's data, and unsuccessful HTTP statuses are parsed by ApiError into a localized code and
 * message using the manager's application.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

internal class FavoriteAppletsResponseCallback(private val outer: FavoriteAppletsCallback) :
    Callback<ApiResponse<FavoriteAppletListResp>> {
    override fun onFailure(call: Call<ApiResponse<FavoriteAppletListResp>>, e: Throwable) {
        outer.callback.onError(
            12000,
            outer.manager.application.getLocalResString(R.string.fin_applet_error_code_net_work_error)
        )
    }

    override fun onResponse(
        call: Call<ApiResponse<FavoriteAppletListResp>>,
        response: Response<ApiResponse<FavoriteAppletListResp>>
    ) {
        if (response.isSuccessful) {
            // The body is force-unwrapped, so a successful status with no body throws rather than
            // calling onError.
            outer.callback.onSuccess(response.body()!!.data)
        } else {
            ApiError.convert(response).apply {
                outer.callback.onError(
                    getErrorLocalCode(outer.manager.application),
                    getErrorMsg(outer.manager.application)
                )
            }
        }
    }
}
