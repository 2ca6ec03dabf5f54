/*
 * Keeps an in-memory record of whether a user has favorited an applet, and calls a remote
 * favorites service to read, add, remove and list favorites. Each public operation first checks
 * the host's store configuration and user id. It then puts the user id in exactly one of two
 * request fields, plain or encoded, and enqueues an asynchronous Retrofit call. The shared
 * `favorites` vector changes only inside response callbacks, and each write first removes any
 * entry for the same user and applet. Results reach callers only through the callbacks they pass
 * in, never as return values.
 */
package com.syvonix.lib.applet.favorite

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.favorite.bean.AppletFavoriteBean
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.utils.SdkUtils
import java.util.Vector

// Every request that fails or gets an unsuccessful response is sent once more through the alternative endpoint.
internal class AppletFavoriteManager private constructor() {
    /**
     * Created lazily on first access, and the constructor is private, so every caller shares this
     * one instance and therefore one cache.
     */
    companion object {
        val instance by lazy { AppletFavoriteManager() }
    }

    /**
     * Cache of favorite states, one bean per user id and applet id pair. Vector synchronizes each
     * single add or remove, but the find, remove and add steps in the callbacks below are separate
     * calls.
     */
    private val favorites = Vector<AppletFavoriteBean>()

    /**
     * Refreshes the cached state for the host's current user and applet and reports nothing back.
     * It returns silently when the store is offline, the applet type is not "release", the
     * favorite menu is hidden, or either id is empty. Callers learn the result only by calling
     * isFavorite later.
     */
    fun fetchFavoriteState(host: Host) {
        val appInfo = host.finAppInfo
        // The `!!` makes a host without a store config throw here, before any check or request.
        val storeConfig = appInfo.finStoreConfig!!
        // Only release applets on an online store query the service; any other appType ends the
        // method here.
        if (storeConfig.isOffline || appInfo.appType != "release") {
            return
        }
        val config = host.finAppConfig
        val uiConfig = config.uiConfig
        // The `== true` comparison treats a null uiConfig or a null flag as not hidden, so the
        // fetch goes ahead.
        if (uiConfig?.isHideFavoriteMenu == true) {
            return
        }

        // A null userId becomes "", so the empty check below catches both the null and the empty
        // case.
        val userId = config.userId ?: ""
        val appId = host.appId
        if (userId.isEmpty()) {
            return
        }
        if (appId.isEmpty()) {
            return
        }


        // By default the plain id is sent and the encoded field stays empty. With encryptUserId
        // set the two swap, so exactly one field carries the user.
        var plainUserId = userId
        var encrUserId = ""

        if (storeConfig.encryptUserId) {
            // The raw id is encoded through SdkUtils, and the plain field is cleared so the raw
            // value is not sent next to its encoded form.
            encrUserId = SdkUtils.getInstance().encodeContentBySM(userId)
            plainUserId = ""
        }

        // The store config goes to the service serialized as JSON in the first argument. The
        // userId and appId captured here label the cache entry, even if the host's config changes
        // before the reply arrives.
        ApiClientProvider.getApi().getAppletFavoriteState(getGSon().toJson(storeConfig), appId, plainUserId, encrUserId).enqueue(object : Callback<ApiResponse<AppletFavoriteStateResp>> {
            // A transport failure, where no HTTP response exists, moves on to the ByCryptType
            // variant of the endpoint with the same four arguments.
            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                ApiClientProvider.getApi().getAppletFavoriteStateByCryptType(getGSon().toJson(storeConfig), appId, plainUserId, encrUserId).enqueue(object : Callback<ApiResponse<AppletFavoriteStateResp>> {
                    // When the second attempt also fails, the error is only logged and the cache
                    // keeps whatever it held before.
                    override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        t.localizedMessage

                    }

                    override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateResp>>, response: Response<ApiResponse<AppletFavoriteStateResp>>) {
                        // isSuccessful means a 2xx status. The cast to a non-null ApiResponse
                        // expects a body; a 2xx reply with a null body makes the cast throw.
                        if (response.isSuccessful) {
                            (response.body() as ApiResponse<AppletFavoriteStateResp>).data?.let {
                                // A null data field skips the whole block and leaves the cache
                                // unchanged.
                                val state = it.isFavorite
                                val bean = AppletFavoriteBean(userId, appId, state)
                                // Remove-then-add keeps one entry per pair. For example, a cached
                                // (u1, a1, false) followed by a reply with isFavorite true leaves
                                // only (u1, a1, true).
                                findFavorite(userId, appId)?.let {
                                    favorites.remove(it)
                                }
                                favorites.add(bean)
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            // ApiError.convert builds the error from the raw response, and the
                            // message falls back to bodyError when errorMsg is blank.
                            val apiError = ApiError.convert(response)
                            val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                            throwable.localizedMessage
                        }
                    }

                })
            }

            // Handles the primary endpoint's reply; a 2xx reply updates the cache exactly as the
            // fallback path does.
            override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateResp>>, response: Response<ApiResponse<AppletFavoriteStateResp>>) {
                if (response.isSuccessful) {
                    (response.body() as ApiResponse<AppletFavoriteStateResp>).data?.let {
                        val state = it.isFavorite
                        val bean = AppletFavoriteBean(userId, appId, state)
                        findFavorite(userId, appId)?.let {
                            favorites.remove(it)
                        }
                        favorites.add(bean)
                    }
                } else {
                    // A non-2xx reply from the primary endpoint is logged, then treated like a
                    // transport failure and routed to the fallback.
                    FLog.d("RestUtil", "response is not successful:$response")
                    val apiError = ApiError.convert(response)
                    val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                    ApiClientProvider.getApi().getAppletFavoriteStateByCryptType(getGSon().toJson(storeConfig), appId, plainUserId, encrUserId).enqueue(object : Callback<ApiResponse<AppletFavoriteStateResp>> {
                        // Nothing in this fallback enqueues another call, so a fetch makes at most
                        // two requests.
                        override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateResp>>, t: Throwable) {
                            FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                            t.localizedMessage

                        }

                        // This is the last stage, so a 2xx reply here is the only remaining way
                        // for this fetch to update the cache.
                        override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateResp>>, response: Response<ApiResponse<AppletFavoriteStateResp>>) {
                            if (response.isSuccessful) {
                                (response.body() as ApiResponse<AppletFavoriteStateResp>).data?.let {
                                    val state = it.isFavorite
                                    val bean = AppletFavoriteBean(userId, appId, state)
                                    findFavorite(userId, appId)?.let {
                                        favorites.remove(it)
                                    }
                                    favorites.add(bean)
                                }
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                val apiError = ApiError.convert(response)
                                val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                                throwable.localizedMessage
                            }
                        }

                    })
                }
            }

        })
    }

    /**
     * Marks the host's applet as a favorite for the current user, caches state true, and calls
     * onSuccess(null). Each path ends in exactly one call to onSuccess or onError. Precondition
     * failures give -1 (offline store or non-release applet) and -2 (empty user id). A transport
     * failure of the fallback gives -3, and an HTTP error from the fallback gives ApiError's code
     * and message.
     */
    fun addFavorite(
            host: Host,
            callback: FinCallback<Any?>
    ) {
        val appInfo = host.finAppInfo
        // The `!!` throws for a missing store config before the callback can receive an error.
        val storeConfig = appInfo.finStoreConfig!!
        if (storeConfig.isOffline || appInfo.appType != "release") {
            // Unlike fetchFavoriteState, every failed precondition is reported to the callback.
            // There is also no hidden-menu check and no empty appId check here.
            callback.onError(-1, "Applet not release type!")
            return
        }
        val userId = host.finAppConfig.userId ?: ""
        if (userId.isEmpty()) {
            callback.onError(-2, "User id must not be empty!")
            return
        }

        var plainUserId = userId
        var encrUserId = ""

        // Same rule as in the fetch: exactly one of plainUserId and encrUserId is non-empty.
        if (storeConfig.encryptUserId) {
            encrUserId = SdkUtils.getInstance().encodeContentBySM(userId)
            plainUserId = ""
        }

        val appId = host.appId
        // The request carries the applet id and both user id fields, one of them empty.
        val request = AppletFavoriteStateChangeReq(
                appId,
                plainUserId,
                encrUserId
        )

        // generateSign is called with the store's sdkSecret and cryptType on the request object
        // that apply passes on. The fallback calls send this same object again without calling
        // generateSign a second time.
        ApiClientProvider.getApi().favoriteAdd(getGSon().toJson(storeConfig), request.apply { generateSign(storeConfig.sdkSecret, storeConfig.cryptType) })
                .enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                    // A transport failure of the primary add goes straight to the ByCryptType
                    // endpoint with the same request.
                    override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        ApiClientProvider.getApi().favoriteAddByCryptType(getGSon().toJson(storeConfig), request).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                                FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                                // The local code -3 marks a transport failure on the second
                                // attempt. Its message comes from Throwable.localizedMessage,
                                // which may be null.
                                callback.onError(-3, t.localizedMessage)
                            }

                            override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                                if (response.isSuccessful) {
                                    (response.body() as ApiResponse<AppletFavoriteStateChangeResp>).let {
                                        val bean = AppletFavoriteBean(userId, appId, true)
                                        findFavorite(userId, appId)?.let {
                                            favorites.remove(it)
                                        }
                                        favorites.add(bean)
                                        callback.onSuccess(null)
                                    }
                                } else {
                                    FLog.d("RestUtil", "response is not successful:$response")
                                    val apiError = ApiError.convert(response)
                                    val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                                    // The code and message passed on are the ones ApiError derives
                                    // with host.activity, not the raw HTTP status.
                                    callback.onError(apiError.getErrorLocalCode(host.activity), apiError.getErrorMsg(host.activity))
                                }
                            }

                        })
                    }

                    // Handles the primary add's reply; on 2xx it caches true and reports success
                    // without trying the fallback.
                    override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                        if (response.isSuccessful) {
                            (response.body() as ApiResponse<AppletFavoriteStateChangeResp>).let {
                                val bean = AppletFavoriteBean(userId, appId, true)
                                findFavorite(userId, appId)?.let {
                                    favorites.remove(it)
                                }
                                favorites.add(bean)
                                callback.onSuccess(null)
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                            // A non-2xx primary reply is sent again through the ByCryptType
                            // endpoint, using the already signed request.
                            ApiClientProvider.getApi().favoriteAddByCryptType(getGSon().toJson(storeConfig), request).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                                override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                                    FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                                    callback.onError(-3, t.localizedMessage)
                                }

                                // This reply settles the add: the callback gets success or the
                                // fallback's error, and nothing is retried after it.
                                override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                                    if (response.isSuccessful) {
                                        (response.body() as ApiResponse<AppletFavoriteStateChangeResp>).let {
                                            val bean = AppletFavoriteBean(userId, appId, true)
                                            findFavorite(userId, appId)?.let {
                                                favorites.remove(it)
                                            }
                                            favorites.add(bean)
                                            callback.onSuccess(null)
                                        }
                                    } else {
                                        FLog.d("RestUtil", "response is not successful:$response")
                                        val apiError = ApiError.convert(response)
                                        val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                                        callback.onError(apiError.getErrorLocalCode(host.activity), apiError.getErrorMsg(host.activity))
                                    }
                                }

                            })
                        }
                    }
                })
    }

    /**
     * Looks up the cached entry for a pair; find returns the first match. If either id is null,
     * the method returns null without searching.
     */
    private fun findFavorite(userId: String?, appId: String?): AppletFavoriteBean? {
        return if (userId == null || appId == null) {
            null
        } else {
            favorites.find { it.userId == userId && it.appId == appId }
        }
    }

    /**
     * Returns true or false once a fetch, add or remove for the pair has succeeded in this
     * process, and null before that. Callers should read null as unknown, not as false.
     */
    fun isFavorite(userId: String?, appId: String?): Boolean? {
        return findFavorite(userId, appId)?.state
    }

    /**
     * Removes the applet that the host itself runs, by forwarding host.appId to the overload
     * below.
     */
    fun removeFavorite(
            host: Host,
            callback: FinCallback<Any?>
    ) {
        removeFavorite(
                host.appId,
                host,
                callback
        )
    }

    /**
     * Removes a favorite for any applet id, while the user id and store config still come from the
     * host. It returns the same error codes as addFavorite. On success it caches state false for
     * the given appId.
     */
    fun removeFavorite(
            appId: String,
            host: Host,
            callback: FinCallback<Any?>
    ) {

        val appInfo = host.finAppInfo
        val storeConfig = appInfo.finStoreConfig!!
        // Same release and online gate as addFavorite, reported as -1 through the callback.
        if (storeConfig.isOffline || appInfo.appType != "release") {
            callback.onError(-1, "Applet not release type!")
            return
        }

        val userId = host.finAppConfig.userId ?: ""
        if (userId.isEmpty()) {
            // Reported as -2, so no request is sent for an anonymous user.
            callback.onError(-2, "User id must not be empty!")
            return
        }

        var plainUserId = userId
        var encrUserId = ""

        if (storeConfig.encryptUserId) {
            encrUserId = SdkUtils.getInstance().encodeContentBySM(userId)
            plainUserId = ""
        }

        // The request uses the appId parameter, which may differ from host.appId when the caller
        // uses this overload directly.
        val request = AppletFavoriteStateChangeReq(
                appId,
                plainUserId,
                encrUserId
        )

        // Signed once here, just as in addFavorite; the fallback calls reuse this request object.
        ApiClientProvider.getApi().favoriteRemove(getGSon().toJson(storeConfig), request.apply { generateSign(storeConfig.sdkSecret, storeConfig.cryptType) })
                .enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                    override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        ApiClientProvider.getApi().favoriteRemoveByCryptType(getGSon().toJson(storeConfig), request).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                            override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                                FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                                // -3 again marks a transport failure on the second attempt, with a
                                // message that may be null.
                                callback.onError(-3, t.localizedMessage)
                            }

                            override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                                if (response.isSuccessful) {
                                    (response.body() as ApiResponse<AppletFavoriteStateChangeResp>).let {
                                        // The entry is stored as false rather than deleted, so
                                        // afterwards isFavorite returns false, not null.
                                        val bean = AppletFavoriteBean(userId, appId, false)
                                        findFavorite(userId, appId)?.let {
                                            favorites.remove(it)
                                        }
                                        favorites.add(bean)
                                        callback.onSuccess(null)
                                    }
                                } else {
                                    FLog.d("RestUtil", "response is not successful:$response")
                                    val apiError = ApiError.convert(response)
                                    val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                                    // HTTP errors on the second attempt pass ApiError's code and
                                    // message derived with host.activity.
                                    callback.onError(apiError.getErrorLocalCode(host.activity), apiError.getErrorMsg(host.activity))
                                }
                            }

                        })
                    }

                    // Handles the primary remove's reply; on 2xx it caches false and reports
                    // success with no second call.
                    override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                        if (response.isSuccessful) {
                            (response.body() as ApiResponse<AppletFavoriteStateChangeResp>).let {
                                val bean = AppletFavoriteBean(userId, appId, false)
                                findFavorite(userId, appId)?.let {
                                    favorites.remove(it)
                                }
                                favorites.add(bean)
                                callback.onSuccess(null)
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                            // A non-2xx primary reply is retried once on the ByCryptType endpoint
                            // with the same request.
                            ApiClientProvider.getApi().favoriteRemoveByCryptType(getGSon().toJson(storeConfig), request).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                                override fun onFailure(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, t: Throwable) {
                                    FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                                    callback.onError(-3, t.localizedMessage)
                                }

                                // Final stage of the remove: exactly one of onSuccess or onError
                                // runs here.
                                override fun onResponse(call: Call<ApiResponse<AppletFavoriteStateChangeResp>>, response: Response<ApiResponse<AppletFavoriteStateChangeResp>>) {
                                    if (response.isSuccessful) {
                                        (response.body() as ApiResponse<AppletFavoriteStateChangeResp>).let {
                                            val bean = AppletFavoriteBean(userId, appId, false)
                                            findFavorite(userId, appId)?.let {
                                                favorites.remove(it)
                                            }
                                            favorites.add(bean)
                                            callback.onSuccess(null)
                                        }
                                    } else {
                                        FLog.d("RestUtil", "response is not successful:$response")
                                        val apiError = ApiError.convert(response)
                                        val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                                        callback.onError(apiError.getErrorLocalCode(host.activity), apiError.getErrorMsg(host.activity))
                                    }
                                }

                            })
                        }
                    }
                })
    }

    /**
     * Fetches one page of the user's favorite applets and passes the response data, which may be
     * null, to onSuccess. Every failure, whether local, transport or HTTP, ends in a bare
     * onFailure() call with no cause. It neither reads nor writes the favorites cache, and unlike
     * the other operations it has no offline or release check.
     */
    fun getFavoriteList(
            host: Host,
            page: Int?,
            pageSize: Int?,
            onSuccess: (resp: FavoriteAppletListResp?) -> Unit,
            onFailure: () -> Unit,
    ) {
        // A null or empty user id fails at once, and no request is sent.
        val userId = host.finAppConfig.userId ?: ""
        if (userId.isEmpty()) {
            onFailure()
            return
        }
        // The `!!` throws when the host has no store config; this happens after the user check, so
        // an empty user id still ends in onFailure instead.
        val storeConfig = host.finAppInfo.finStoreConfig!!

        // Each val is assigned once on each branch, which keeps the same rule as elsewhere: one id
        // field is filled and the other is "".
        val finalUserId: String
        val encrUserId: String
        if (storeConfig.encryptUserId) {
            encrUserId = SdkUtils.getInstance().encodeContentBySM(userId)
            finalUserId = ""
        } else {
            encrUserId = ""
            finalUserId = userId
        }


        // A null page or pageSize defaults to 1 or 10 for this call. For example, page null with
        // pageSize 20 requests page 1 with 20 items.
        ApiClientProvider.getApi().getFavoriteAppletList(getGSon().toJson(storeConfig), finalUserId, encrUserId, page
                ?: 1, pageSize
                ?: 10).enqueue(object : Callback<ApiResponse<FavoriteAppletListResp>> {
            // A transport failure of the primary list call moves on to the ByCryptType list
            // endpoint.
            override fun onFailure(call: Call<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                ApiClientProvider.getApi().getFavoriteAppletListByCryptType(getGSon().toJson(storeConfig), finalUserId, encrUserId, page,pageSize).enqueue(object : Callback<ApiResponse<FavoriteAppletListResp>> {
                    override fun onFailure(call: Call<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        t.localizedMessage
                        // onFailure takes no arguments, so the cause of the failure survives only
                        // in the debug log.
                        onFailure.invoke()

                    }

                    override fun onResponse(call: Call<ApiResponse<FavoriteAppletListResp>>, response: Response<ApiResponse<FavoriteAppletListResp>>) {
                        if (response.isSuccessful) {
                            (response.body() as ApiResponse<FavoriteAppletListResp>).let {
                                // `it.data` is handed over as is; onSuccess must cope with null
                                // data even on a 2xx reply.
                                onSuccess.invoke(it.data)
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                            throwable.localizedMessage
                            onFailure.invoke()
                        }
                    }

                })
            }

            // Handles the primary list reply; a 2xx reply goes straight to onSuccess.
            override fun onResponse(call: Call<ApiResponse<FavoriteAppletListResp>>, response: Response<ApiResponse<FavoriteAppletListResp>>) {
                if (response.isSuccessful) {
                    (response.body() as ApiResponse<FavoriteAppletListResp>).let {
                        onSuccess.invoke(it.data)
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val apiError = ApiError.convert(response)
                    val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                    // A non-2xx primary reply triggers the single fallback request to the
                    // ByCryptType list endpoint.
                    ApiClientProvider.getApi().getFavoriteAppletListByCryptType(getGSon().toJson(storeConfig), finalUserId, encrUserId, page,pageSize).enqueue(object : Callback<ApiResponse<FavoriteAppletListResp>> {
                        override fun onFailure(call: Call<ApiResponse<FavoriteAppletListResp>>, t: Throwable) {
                            FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                            t.localizedMessage
                            onFailure.invoke()

                        }

                        override fun onResponse(call: Call<ApiResponse<FavoriteAppletListResp>>, response: Response<ApiResponse<FavoriteAppletListResp>>) {
                            if (response.isSuccessful) {
                                (response.body() as ApiResponse<FavoriteAppletListResp>).let {
                                    // A 2xx reply from the fallback delivers its data the same way
                                    // the primary path does.
                                    onSuccess.invoke(it.data)
                                }
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                val apiError = ApiError.convert(response)
                                val throwable = Throwable(if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg)
                                throwable.localizedMessage
                                // A non-2xx fallback reply ends the chain, and the caller sees
                                // only onFailure.
                                onFailure.invoke()
                            }
                        }

                    })
                }
            }
        })
    }

}
