/*
 * Handles the result of a favorite-applets request: a successful HTTP response passes the body's
 * data to the wrapped callback, while a transport failure or a non-2xx response sends the same
 * request again through the API client. The repeat serializes the store config to JSON and reuses
 * both user ids and the page number and size of the original request, then passes this instance to
 * a failure-specific or response-specific callback class.
 */
package com.syvonix.lib.applet.client

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.sdk.model.FavoriteAppletListRequest

/**
 * Callback of the favorite applets request; requests the list again through the API client
 * when the first request fails.
 */
class FavoriteAppletsCallback(internal val manager: FinAppManager, internal val callback: FinCallback<FavoriteAppletListResp?>,private val finStoreConfig: FinStoreConfig,private val userId: String, private val encryptedUserId: String,private val favoriteAppletListRequest: FavoriteAppletListRequest) :
    Callback<ApiResponse<FavoriteAppletListResp>> {
    override fun onFailure(call: Call<ApiResponse<FavoriteAppletListResp>>, throwable: Throwable) {
        ApiClientProvider.getApi()
            .getFavoriteApplets(getGSon().toJson(finStoreConfig),userId,encryptedUserId,favoriteAppletListRequest.pageNo,favoriteAppletListRequest.pageSize).enqueue(FavoriteAppletsFailureCallback(this))
    }

    override fun onResponse(
        call: Call<ApiResponse<FavoriteAppletListResp>>,
        response: Response<ApiResponse<FavoriteAppletListResp>>
    ) {
        if(response.isSuccessful){
            // A successful response whose body is null throws a NullPointerException here instead
            // of reaching the callback.
            callback.onSuccess(response.body()!!.data)
        }else{
            ApiClientProvider.getApi()
                .getFavoriteApplets(getGSon().toJson(finStoreConfig),userId,encryptedUserId,favoriteAppletListRequest.pageNo,favoriteAppletListRequest.pageSize).enqueue(FavoriteAppletsResponseCallback(this))
        }

    }

}
