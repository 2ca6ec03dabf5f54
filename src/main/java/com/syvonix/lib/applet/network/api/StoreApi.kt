/*
 * Declares the store's HTTP endpoints as a Retrofit interface whose methods each return an
 * unexecuted Call, so nothing is sent until the caller executes or enqueues it. ApiClientProvider
 * builds this same interface on either of two clients. Several endpoints come in pairs that share
 * a path and arguments and differ only in reply type, a plain model or the same model inside
 * EncryptInfo. The reply type used must match the client the interface was created on. Retrofit
 * leaves out any @Query whose value is null, so nullable arguments add that parameter only when
 * set.
 */
package com.syvonix.lib.applet.network.api

import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.netdisk.NetDiskOldUploadResponse
import com.syvonix.lib.applet.netdisk.NetDiskUploadResponse
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.AppletTemplateAuthReq
import com.syvonix.lib.applet.rest.model.AppletTemplateListResp
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** Header that carries a call's store config to StoreConfigInterceptor. */
private const val STORE = "fin-applet-store-config-json"

/**
 * The store's endpoints, relative to `{apiServer}/api/v1/mop/` (or v2 for encrypted replies).
 * The first argument of each is the store config's JSON.
 */
interface StoreApi {
    /**
     * Plain variant of the version lookup: a GET that passes appId and sequence as query
     * parameters and returns FinStoreApp directly.
     */
    @GET("runtime/applet/version")
    fun getAppletVersionInfo(
        @Header(STORE) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Query("appId") appId: String,
        @Query("sequence") sequence: Int
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Same path as getAppletVersionInfo, but sent as a POST with the arguments in an
     * AppletInfoVersionReq body; the FinStoreApp comes back inside EncryptInfo.
     */
    @POST("runtime/applet/version")
    fun getEncryptedAppletVersionInfo(
        @Header(STORE) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Body req: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * A null hashcode sends no hashcode parameter at all, so the request then carries only the
     * header and the GrayAppletVersionReq body.
     */
    @POST("runtime/applet/gray")
    fun getGrayAppletVersion(
        @Header(STORE) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Takes exactly the same arguments as getGrayAppletVersion; only the EncryptInfo-wrapped reply
     * type differs.
     */
    @POST("runtime/applet/gray")
    fun getEncryptedGrayAppletVersion(
        @Header(STORE) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * appType is always sent, while hashcode is optional and dropped when null.
     */
    @POST("runtime/applet/info")
    fun getAppletInfo(
        @Header(STORE) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Query("appType") appType: String,
        @Body req: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Encrypted twin of getAppletInfo, with the same path, query and body.
     */
    @POST("runtime/applet/info")
    fun getEncryptedAppletInfo(
        @Header(STORE) storeConfig: String,
        @Header("mop-device-id") deviceId: String,
        @Query("hashcode") hashcode: String?,
        @Query("appType") appType: String,
        @Body req: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Looks up the latest basic pack for the given appId, organId and sdkVersion; all three are
     * non-null, so all are always sent.
     */
    @GET("runtime/latest-basic-pack")
    fun getFramework(
        @Header(STORE) storeConfig: String,
        @Query("appId") appId: String,
        @Query("organId") organId: String,
        @Query("sdkVersion") sdkVersion: String
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * Differs from getFramework by the extra requestId query parameter and the EncryptInfo-wrapped
     * FrameworkInfo reply.
     */
    @GET("runtime/latest-basic-pack")
    fun getEncryptedFramework(
        @Header(STORE) storeConfig: String,
        @Query("appId") appId: String,
        @Query("organId") organId: String,
        @Query("sdkVersion") sdkVersion: String,
        @Query("requestId") requestId: String
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * Sends one file part per call, and the sliceNum and sliceCount queries place that part among
     * the slices sharing originId.
     */
    @Multipart
    @POST("runtime/netdisk/upload")
    fun upload(
        @Header(STORE) storeConfig: String,
        @Query("sliceCount") sliceCount: Int,
        @Query("sliceNum") sliceNum: Int,
        @Query("originId") originId: String,
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<NetDiskUploadResponse>>

    /**
     * Sends one file part with no slice parameters and has its own reply type,
     * NetDiskOldUploadResponse.
     */
    @Multipart
    @POST("runtime/netdisk/old-upload")
    fun oldUpload(
        @Header(STORE) storeConfig: String,
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<NetDiskOldUploadResponse>>

    /**
     * The reply data is typed Any, so the converter gives no model for it and callers can only
     * check the wrapper.
     */
    @POST("runtime/feedback")
    fun submitFeedback(
        @Header(STORE) storeConfig: String,
        @Body req: FeedbackReq
    ): Call<ApiResponse<Any>>

    /** The applet's message templates for the user: those named (comma-joined ids), or all. */
    @GET("runtime/message-template/list")
    fun getAppletTemplateList(
        @Header(STORE) config: String,
        @Query("encryptedUserId") encodeUserId: String,
        @Query("miniProgramId") miniProgramId: String?,
        @Query("messageTemplateId") messageTemplateId: String? = null
    ): Call<ApiResponse<AppletTemplateListResp>>

    /** The user's answers to message templates; the store's answer per template id (1 accept, 2 reject, 3 ban). */
    @POST("runtime/message-template/auth")
    fun templateAuth(
        @Header(STORE) config: String,
        @Body req: AppletTemplateAuthReq
    ): Call<ApiResponse<Map<String, Int>?>>

    /**
     * Fetched per appId only, with no device or user arguments.
     */
    @GET("runtime/applet/privacy")
    fun getPrivacySetting(
        @Header(STORE) storeConfig: String,
        @Query("appId") appId: String
    ): Call<ApiResponse<PrivacySetting>>

    /** The applet's run-time domains (request, socket, upload, download; business; white and black lists). */
    @GET("runtime/applet/domain")
    fun getAppletRuntimeDomain(
        @Header(STORE) storeConfig: String,
        @Query("appId") appId: String
    ): Call<ApiResponse<AppRuntimeDomain>>

    /**
     * Sends both the plain currentUserId and the encryptedUserId as query parameters.
     */
    @GET("runtime/favorite/state")
    fun getAppletFavoriteState(
        @Header(STORE) storeConfig: String,
        @Query("appId") appId: String,
        @Query("currentUserId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    /**
     * Same arguments as getAppletFavoriteState on the separate crypt-type path.
     */
    @GET("runtime/favorite/state/crypt-type")
    fun getAppletFavoriteStateByCryptType(
        @Header(STORE) storeConfig: String,
        @Query("appId") appId: String,
        @Query("currentUserId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    /**
     * Add and remove, in both path variants, share the same request and reply types.
     */
    @POST("runtime/favorite/add")
    fun favoriteAdd(
        @Header(STORE) storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * crypt-type path for adding, with the same body as favoriteAdd.
     */
    @POST("runtime/favorite/add/crypt-type")
    fun favoriteAddByCryptType(
        @Header(STORE) storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * Same body type as favoriteAdd; only the path decides whether the applet is removed.
     */
    @POST("runtime/favorite/remove")
    fun favoriteRemove(
        @Header(STORE) storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * crypt-type path for removing.
     */
    @POST("runtime/favorite/remove/crypt-type")
    fun favoriteRemoveByCryptType(
        @Header(STORE) storeConfig: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * page and pageSize are non-null Ints, so both query parameters are always sent.
     */
    @GET("runtime/favorite/list")
    fun getFavoriteAppletList(
        @Header(STORE) storeConfig: String,
        @Query("currentUserId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * page and pageSize are nullable here, so a null drops that parameter and leaves paging to the
     * server.
     */
    @GET("runtime/favorite/list/crypt-type")
    fun getFavoriteAppletListByCryptType(
        @Header(STORE) storeConfig: String,
        @Query("currentUserId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * Same path and query names as getFavoriteAppletList; the pageNo argument is sent under the
     * "page" name.
     */
    @GET("runtime/favorite/list")
    fun getFavoriteApplets(
        @Header(STORE) storeConfig: String,
        @Query("currentUserId") userId: String,
        @Query("encryptedUserId") encryptedUserId: String,
        @Query("page") pageNo: Int,
        @Query("pageSize") pageSize: Int
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /**
     * A null deviceInfo omits the parameter.
     */
    @GET("runtime/data-report/config")
    fun getReportConfig(
        @Header(STORE) storeConfig: String,
        @Query("deviceInfo") deviceInfo: String?
    ): Call<ApiResponse<ReportConfig>>

    /**
     * The caller supplies the Content-Encoding value that names how the body is encoded. The reply
     * is read as ReportConfig, like getReportConfig.
     */
    @POST("runtime/data-report/apm/private")
    fun privateReport(
        @Header(STORE) storeConfig: String,
        @Body req: PrivateReportReq,
        @Header("Content-Encoding") compression: String
    ): Call<ApiResponse<ReportConfig>>

    /** The user's latest SM4 key for the applet (api/cryptokey/CryptoKeyApi). */
    @POST("runtime/user/crypto-key")
    fun requestUserCryptoKey(
        @Header(STORE) storeConfig: String,
        @Body req: UserCryptoKeyReq
    ): Call<ApiResponse<UserCryptoKeyResp>>
}
