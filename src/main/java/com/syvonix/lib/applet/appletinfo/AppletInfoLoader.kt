/*
 * Fetches the metadata of one applet and delivers it as a FinApplet through success and failure
 * callbacks. It uses either a host-supplied local handler or one of four remote store endpoints.
 * The remote endpoint depends on envVersion, sequence and whether server data is encrypted. Each
 * remote request is enqueued with Retrofit. The two callback classes then build the FinApplet on a
 * new thread, reject wrong project types, fill in sequence and hashcode, and report errors on
 * release builds. Every path reads the shared appConfig, storeConfig and a device id that is
 * looked up lazily.
 */
package com.syvonix.lib.applet.appletinfo

import android.annotation.SuppressLint
import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.handler.loader.AppletHandlerLoader
import com.syvonix.lib.applet.handler.loader.AppletInfoConverter
import com.syvonix.lib.applet.report.ReportEventStore.ReportMode
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.DeviceInfoProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.utils.SdkUtils
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.Objects
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * Holds the application context and both configs. Every request built below reads them, so they
 * must already be final when a fetch starts.
 */
internal class AppletInfoLoader(
    private val app: Application,
    private val appConfig: FinAppConfig,
    private val storeConfig: FinStoreConfig
) {
    /**
     * The device id is computed on the first remote request, not at construction. Kotlin's default
     * lazy mode is synchronized, so DeviceInfoProvider runs at most once per loader, even when
     * several threads fetch at the same time.
     */
    private val deviceIdDelegate = lazy {
        DeviceInfoProvider(app).getDeviceId()
    }

    /**
     * Reading deviceId triggers deviceIdDelegate. Every remote request sends this value next to
     * the serialized storeConfig.
     */
    private val deviceId: String by deviceIdDelegate

    /**
     * Returns the shared StoreManager. In this class its appletStore is the only part used, and
     * only as an argument to toFinApplet when a response is converted.
     */
    private fun createApiService(): StoreManager {
        return StoreManager.getInstance(app)
    }

    /**
     * Returns at once; the result arrives later through success or failure, and may arrive on
     * another thread. The remote route is picked from two inputs. For example, envVersion "review"
     * with sequence 5 asks for that exact version. The same envVersion with sequence 0 or null, or
     * any other envVersion including null, goes to the gray-version endpoint instead. The
     * grayConfigs list is read only on the gray paths, and params and extraData only on the local
     * path.
     */
    fun fetchAppletInfo(
        scene: Int,
        componentOnly: Boolean,
        allowApplet: Boolean,
        localOnly: Boolean,
        appId: String,
        envVersion: String?,
        sequence: Int?,
        applet: FinApplet?,
        grayConfigs: List<GrayAppletVersionConfig>?,
        params: FinAppInfo.StartParams?,
        extraData: Map<String, Any?>?,
        success: (FinApplet) -> Unit,
        failure: (ApiError) -> Unit
    ) {
        // The local path ignores scene, sequence, applet and grayConfigs. It passes awaitResult
        // false, so this call does not block even if the handler answers later.
        if (localOnly) {
            loadLocalApplet(
                componentOnly, allowApplet, appId, envVersion, params, extraData, success, failure, false
            )
            return
        }

        // A sequence of 0 is treated like a missing one, so a review request without a real
        // version number falls through to the gray lookup.
        if ("review" == envVersion && sequence != null && sequence != 0) {
            // A fresh random uuid goes into the signed request. EncryptedAppletInfoCallback
            // rejects any decrypted reply that does not carry the same uuid.
            if (storeConfig.encryptServerData) {
                // 请求加密数据
                val requestUuid = UUID.randomUUID().toString()
                val apiService = ApiClientProvider.getEncryptApi()
                // A member user id is preferred whenever it has text. Otherwise userId is used,
                // and requireNonNull throws NullPointerException before any request exists if that
                // id is null.
                val userId = if (appConfig.memberUserId.hasText()) {
                    appConfig.memberUserId
                } else {
                    appConfig.userId
                }
                enqueueEncryptedRequest(
                    scene = scene,
                    appId = appId,
                    componentOnly = componentOnly,
                    allowApplet = allowApplet,
                    envVersion = envVersion,
                    sequence = sequence,
                    applet = applet,
                    call = apiService.getEncryptedAppletVersionInfo(
                        gSon.toJson(storeConfig),
                        deviceId,
                        AppletInfoVersionReq(appId, sequence, Objects.requireNonNull(userId)).apply {
                            // The uuid is assigned before generateSign runs, so the signature is
                            // computed over a request whose uuid already holds its final value.
                            uuid = requestUuid
                            generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                        }
                    ),
                    requestUuid = requestUuid,
                    success = success,
                    failure = failure
                )
            } else {
                // The plain version lookup sends no user id and no uuid, only the store config,
                // device id, app id and sequence.
                val apiService = ApiClientProvider.getApi()
                val body = gSon.toJson(storeConfig)

                enqueueRequest(
                    scene = scene,
                    appId = appId,
                    componentOnly = componentOnly,
                    allowApplet = allowApplet,
                    envVersion = envVersion,
                    sequence = sequence,
                    applet = applet,
                    call = apiService.getAppletVersionInfo(
                        body,
                        deviceId,
                        appId,
                        sequence!!
                    ),
                    success = success,
                    failure = failure
                )
            }
        } else {
            // The gray lookup sends the hashcode of the cached applet, which is null when no
            // applet was passed, together with the gray configs.
            if (storeConfig.encryptServerData) {
                val requestUuid = UUID.randomUUID().toString()
                val apiService = ApiClientProvider.getEncryptApi()
                enqueueEncryptedRequest(
                    scene = scene,
                    appId = appId,
                    componentOnly = componentOnly,
                    allowApplet = allowApplet,
                    envVersion = envVersion,
                    sequence = sequence,
                    applet = applet,
                    call = apiService.getEncryptedGrayAppletVersion(
                        gSon.toJson(storeConfig),
                        deviceId,
                        applet?.hashcode,
                        GrayAppletVersionReq(
                            appId,
                            grayConfigs ?: emptyList(),
                            Exp()
                        ).apply {
                            uuid = requestUuid
                            // The encrypted gray request is signed with generateSignV2. The plain
                            // gray request further down is signed with generateSign.
                            generateSignV2(storeConfig.sdkSecret, storeConfig.cryptType)
                        }
                    ),
                    requestUuid = requestUuid,
                    success = success,
                    failure = failure
                )
            } else {
                val apiService = ApiClientProvider.getApi()
                val body = gSon.toJson(storeConfig)
                // The cached applet's hashcode is sent as is. When applet is null the parameter is
                // null too.
                val hashcode = applet?.hashcode
                // Replace a plain user id in the gray configs with its encrypted form when required
                val grayVersionConfigs = (grayConfigs ?: emptyList()).apply {
                    for (config in this) {
                        if (config.key == "xUserId" && storeConfig.encryptUserId) {
                            val userIdValue = config.value.toString()
                            // An empty user id value keeps its plain "xUserId" key and is sent
                            // unchanged.
                            if (!userIdValue.isNullOrEmpty()) {
                                config.key = "encryptedUserId"
                                config.value = SdkUtils.getInstance().encodeContentBySM(userIdValue)
                            }
                        }
                    }
                }
                enqueueRequest(
                    scene = scene,
                    appId = appId,
                    componentOnly = componentOnly,
                    allowApplet = allowApplet,
                    envVersion = envVersion,
                    sequence = sequence,
                    applet = applet,
                    call = apiService.getGrayAppletVersion(
                        body,
                        deviceId,
                        hashcode,
                        GrayAppletVersionReq(
                            appId,
                            grayVersionConfigs,
                            Exp()
                        ).apply {
                            // There is no uuid here, because the plain callback has no reply to
                            // match it against.
                            generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                        }
                    ),
                    success = success,
                    failure = failure
                )
            }
        }
    }

    /**
     * Always calls the applet-info endpoint for the given appType. Scene and grayConfigs are not
     * used to choose the endpoint, and the request has exactly one extension entry that names the
     * user. For example, with encryptUserId on and a non-empty encoding, the entry is
     * ("encryptedUserId", encoded id). If encryption is off, or the encoding comes back empty, the
     * entry is ("userId", userId).
     */
    fun fetchAppletInfoForUser(
        scene: Int,
        componentOnly: Boolean,
        allowApplet: Boolean,
        appId: String,
        sequence: Int?,
        envVersion: String?,
        appType: String,
        applet: FinApplet?,
        success: (FinApplet) -> Unit,
        failure: (ApiError) -> Unit
    ) {
        // Same choice as in fetchAppletInfo: a member user id that has text wins over userId.
        val userId = if (appConfig.memberUserId.hasText()) {
            appConfig.memberUserId
        } else {
            appConfig.userId
        }
        val encryptedUserId: String? =
            if (storeConfig.encryptUserId) SdkUtils.getInstance()
                .encodeContentBySM(userId) else null
        // This list always ends up with exactly one element, from one of the two branches below.
        val externalInfoList = ArrayList<AppletInfoReqExt>()
        if (encryptedUserId.hasText()) {
            externalInfoList.add(AppletInfoReqExt("encryptedUserId", encryptedUserId!!))
        } else {
            externalInfoList.add(AppletInfoReqExt("userId", userId))
        }
        // As in fetchAppletInfo, the encrypted variant adds a per-request uuid that its callback
        // checks after decrypting.
        if (storeConfig.encryptServerData) {
            val requestUuid = UUID.randomUUID().toString()
            val apiService = ApiClientProvider.getEncryptApi()
            enqueueEncryptedRequest(
                scene = scene,
                appId = appId,
                componentOnly = componentOnly,
                allowApplet = allowApplet,
                envVersion = envVersion,
                sequence = sequence,
                applet = applet,
                call = apiService.getEncryptedAppletInfo(
                    gSon.toJson(storeConfig),
                    deviceId,
                    applet?.hashcode,
                    appType,
                    AppletInfoReq(
                        storeConfig.apiServer,
                        appId,
                        emptyList(),
                        externalInfoList,
                        envVersion.nullToEmpty()
                    ).apply {
                        // The uuid is set before the request is signed, the same order as the
                        // other encrypted requests.
                        uuid = requestUuid
                        generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                    }
                ),
                requestUuid = requestUuid,
                success = success,
                failure = failure
            )
        } else {
            // The plain variant carries the same AppletInfoReq, minus the uuid, and is handled by
            // AppletInfoCallback.
            val apiService = ApiClientProvider.getApi()
            enqueueRequest(
                scene = scene,
                appId = appId,
                componentOnly = componentOnly,
                allowApplet = allowApplet,
                envVersion = envVersion,
                sequence = sequence,
                applet = applet,
                call = apiService.getAppletInfo(
                    gSon.toJson(storeConfig),
                    deviceId,
                    applet?.hashcode,
                    appType,
                    AppletInfoReq(
                        storeConfig.apiServer,
                        appId,
                        emptyList(),
                        externalInfoList,
                        envVersion.nullToEmpty()
                    ).apply {
                        generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                    }
                ),
                success = success,
                failure = failure
            )
        }
    }

    /**
     * Loads the handler class named in appConfig. If no handler can be created, it fails with code
     * 13021 without calling it. Otherwise it builds a local-interface request and lets the handler
     * answer. Both onSuccess and onError count the latch down on every exit. That matters only
     * when awaitResult is true, and the one caller here passes false.
     */
    private fun loadLocalApplet(
        componentOnly: Boolean,
        allowApplet: Boolean,
        appId: String,
        envVersion: String?,
        params: FinAppInfo.StartParams?,
        extraData: Map<String, Any?>?,
        success: (FinApplet) -> Unit,
        failure: (ApiError) -> Unit,
        awaitResult: Boolean
    ) {
        val loadAppletHandlerClass = appConfig.localInterfaceAppletHandlerClass
        val handler = AppletHandlerLoader.loadHandler(loadAppletHandlerClass)
        if (handler == null) {
            failure(
                ApiError.withError(
                    app.getString(
                        R.string.fin_applet_error_code_local_interface_applet_handler_is_null
                    ),
                    13021
                )
            )
            return
        }
        // The latch starts at one, so a single terminal callback, success or error, releases a
        // waiting thread.
        val countDownLatch = CountDownLatch(1)
        val apiServer = storeConfig.apiServer
        val request = IFinAppletRequest.fromLocalInterface(apiServer, appId).also {
            // The app type is set only when envVersion has non-blank text. Otherwise the request
            // keeps whatever type fromLocalInterface gave it.
            if (!envVersion.isNullOrBlank()) {
                it.setAppType(FinAppletType.parse(envVersion))
            }
            it.setExtraData(extraData)
            it.setStartParams(params)
        }

        handler.getAppletInfo(app, request, object : FinCallback<FetchAppletInfo> {
            override fun onSuccess(data: FetchAppletInfo) {
                // The handler's data is tagged with the LOCAL_INTERFACE type name and the caller's
                // extraData, and gets a null hashcode. The local path never sets the sequence or
                // the hashcode afterwards.
                val applet = AppletInfoConverter.convert(data).toFinApplet(
                    IFinAppletRequest.Type.LOCAL_INTERFACE.name,
                    null,
                    createApiService().appletStore,
                    envVersion.nullToEmpty(),
                    apiServer,
                    extraData,
                    null
                )

                // A true result from matches means the applet has the wrong kind for this request.
                // The message then includes its projectType, and it fails with code 11013.
                if (AppletTypeFilter.matches(componentOnly, allowApplet, applet)) {
                    val projectType = applet.projectType
                    val message = app.getString(
                        R.string.fat_incorrect_project_type,
                        projectType
                    )
                    failure(ApiError.withError(message, 11013))
                    countDownLatch.countDown()
                    return
                }

                success(applet)
                countDownLatch.countDown()
            }

            override fun onError(errCode: Int, errMsg: String?) {
                val e = ApiError.withError(errMsg.nullToEmpty(), errCode)
                // The handler's error code doubles as the HTTP status code, because no real HTTP
                // response exists on this path.
                e.httpStatusCode = errCode
                failure(e)
                countDownLatch.countDown()
            }

            // Progress reports are ignored and do not release the latch. Only onSuccess or onError
            // can end a wait.
            override fun onProgress(status: Int, info: String?) {
            }
        })
        // Waits with no timeout, so a blocking caller stays blocked until the handler calls
        // onSuccess or onError.
        if (awaitResult) {
            countDownLatch.await()
        }
    }

    /**
     * Fills in the requested sequence only when the applet has none yet. For example, an applet
     * with sequence 0 and a requested 7 becomes 7. An applet that already has 3 keeps 3, and a
     * null request changes nothing.
     */
    private fun applySequence(applet: FinApplet?, sequence: Int?) {
        applet?.apply {
            if (this.sequence == 0 && sequence != null) {
                this.sequence = sequence
            }
        }
    }

    /**
     * The request URL is captured as text before enqueueing. Later it is recorded as the apiName
     * of any failure event. The null errorMessage only seeds the callback's own field; this local
     * variable is never read again.
     */
    @SuppressLint("CheckResult")
    private fun enqueueEncryptedRequest(
        scene: Int,
        appId: String,
        componentOnly: Boolean,
        allowApplet: Boolean,
        envVersion: String?,
        sequence: Int?,
        applet: FinApplet?,
        call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
        requestUuid: String,
        success: (FinApplet) -> Unit,
        failure: (ApiError) -> Unit
    ) {
        val requestBody = call.request().url().toString()
        var errorMessage: String? = null
        call.enqueue(
            EncryptedAppletInfoCallback(
                requestUuid = requestUuid,
                envVersion = envVersion,
                failure = failure,
                applet = applet,
                componentOnly = componentOnly,
                allowApplet = allowApplet,
                sequence = sequence,
                success = success,
                errorMessage = errorMessage,
                appId = appId,
                requestBody = requestBody,
                scene = scene
            )
        )
    }

    /**
     * This is the plain counterpart of enqueueEncryptedRequest. The work is the same, but there is
     * no uuid, and the response type is not wrapped in EncryptInfo.
     */
    @SuppressLint("CheckResult")
    private fun enqueueRequest(
        scene: Int,
        appId: String,
        componentOnly: Boolean,
        allowApplet: Boolean,
        envVersion: String?,
        sequence: Int?,
        applet: FinApplet?,
        call: Call<ApiResponse<FinStoreApp>>,
        success: (FinApplet) -> Unit,
        failure: (ApiError) -> Unit
    ) {
        val requestBody = call.request().url().toString()
        var errorMessage: String? = null
        call.enqueue(
            AppletInfoCallback(
                envVersion = envVersion,
                applet = applet,
                componentOnly = componentOnly,
                allowApplet = allowApplet,
                failure = failure,
                sequence = sequence,
                success = success,
                errorMessage = errorMessage,
                appId = appId,
                requestBody = requestBody,
                scene = scene
            )
        )
    }

    /**
     * Records a failed request only for envVersion "release" when the store config is not offline.
     * Review, trial and null versions are never recorded. The callbacks pass the scene as code and
     * the current wall-clock time as elapsed.
     */
    private fun recordEvent(
        envVersion: String?,
        appId: String,
        sessionId: String?,
        sequence: Int?,
        result: Boolean?,
        apiVersion: String?,
        state: String?,
        apiServer: String,
        apiName: String,
        name: String?,
        elapsed: Long,
        code: Int
    ) {
        if ("release" == envVersion && !storeConfig.isOffline) {
            eventRecorder.recordApiError(
                appId,
                sessionId,
                sequence,
                result,
                apiVersion,
                state,
                apiServer,
                apiName,
                name,
                elapsed,
                code,
                ReportMode.APPLET_RUNNING_DEFAULT_OR_DIRECT
            )
        }
    }

    /**
     * Inner class, so it uses the loader's app, storeConfig, createApiService and recordEvent.
     * Every field is a copy of the arguments given to enqueueRequest. errorMessage is the only
     * mutable field; it is set just before an event is recorded.
     */
    inner class AppletInfoCallback(
        private val envVersion: String?,
        private val applet: FinApplet?,
        private val componentOnly: Boolean,
        private val allowApplet: Boolean,
        private val failure: (ApiError) -> Unit,
        private val sequence: Int?,
        private val success: (FinApplet) -> Unit,
        private var errorMessage: String?,
        private val appId: String,
        private val requestBody: String,
        private val scene: Int
    ) : Callback<ApiResponse<FinStoreApp>> {

        /**
         * Every transport failure gives the caller the same code 12003 and message. A timeout
         * changes only the recorded text, which falls back to "Socket timeout" when the exception
         * message is blank. The failure callback runs before the event is recorded.
         */
        override fun onFailure(call: Call<ApiResponse<FinStoreApp>>, e: Throwable) {
            if (e is SocketTimeoutException) {
                errorMessage = e.localizedMessage.takeUnless { it.isNullOrBlank() } ?: "Socket timeout"
                failure(
                    ApiError.withError(
                        app.getString(R.string.fin_applet_error_code_get_applet_info_failed),
                        12003
                    )
                )
            } else {
                errorMessage = e.localizedMessage.nullToEmpty()
                failure(
                    ApiError.withError(
                        app.getString(R.string.fin_applet_error_code_get_applet_info_failed),
                        12003
                    )
                )
            }
            recordEvent(
                envVersion = envVersion,
                appId = appId,
                sessionId = null,
                sequence = sequence,
                result = null,
                apiVersion = null,
                state = null,
                apiServer = storeConfig.apiServer,
                apiName = requestBody,
                name = errorMessage,
                code = scene,
                elapsed = System.currentTimeMillis()
            )
        }

        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: Call<ApiResponse<FinStoreApp>>,
            response: Response<ApiResponse<FinStoreApp>>
        ) {
            // The response is handled on a new thread, so success and failure are not called on
            // Retrofit's callback thread. Callers that touch UI must switch threads themselves.
            kotlin.concurrent.thread {
                if (response.isSuccessful) {
                    // A successful response is expected to have a body; a null body throws here,
                    // inside the worker thread.
                    val apiResponse = response.body()!!
                    // If the server returns no data, the applet passed in by the caller is reused.
                    // In that case applet must be non-null, or the !! throws.
                    val resultApplet = apiResponse
                        .data
                        ?.toFinApplet(
                            null,
                            null,
                            createApiService().appletStore,
                            envVersion.nullToEmpty(),
                            storeConfig.apiServer,
                            null,
                            apiResponse.hashcode
                        )
                        ?: applet!!
                    // A type mismatch is reported with code 11013 and is not sent to recordEvent.
                    if (AppletTypeFilter.matches(componentOnly, allowApplet, resultApplet)) {
                        val projectType = resultApplet.projectType
                        val message = app.getString(
                            R.string.fat_incorrect_project_type,
                            projectType
                        )
                        failure(ApiError.withError(message, 11013))
                        return@thread
                    }
                    // The sequence is filled in first. Then the response hashcode always replaces
                    // the applet's hashcode, even when the caller's cached applet was reused.
                    applySequence(resultApplet, sequence)
                    resultApplet.hashcode = apiResponse.hashcode
                    success(resultApplet)
                } else {
                    // A non-2xx response becomes an ApiError translated under code 12003. Unlike
                    // type mismatches, it is also recorded through recordEvent.
                    val error = ApiError.convert(response)
                        .translateSpecificError(
                            12003,
                            app.getString(
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            app
                        )
                    failure(error)
                    // The recorded message comes from the error body, not from the user-facing
                    // message passed to failure.
                    errorMessage = error.bodyError
                    recordEvent(
                        envVersion = envVersion,
                        appId = appId,
                        sessionId = null,
                        sequence = sequence,
                        result = null,
                        apiVersion = null,
                        state = null,
                        apiServer = storeConfig.apiServer,
                        apiName = requestBody,
                        name = errorMessage,
                        code = scene,
                        elapsed = System.currentTimeMillis()
                    )
                }
            }
        }
    }

    /**
     * Same flow as AppletInfoCallback, with one extra step: the data is decrypted with the SDK
     * secret, and it is accepted only if its uuid matches the uuid sent with this request.
     */
    inner class EncryptedAppletInfoCallback(
        private val requestUuid: String,
        private val envVersion: String?,
        private val failure: (ApiError) -> Unit,
        private val applet: FinApplet?,
        private val componentOnly: Boolean,
        private val allowApplet: Boolean,
        private val sequence: Int?,
        private val success: (FinApplet) -> Unit,
        private var errorMessage: String?,
        private val appId: String,
        private val requestBody: String,
        private val scene: Int
    ) : Callback<ApiResponse<EncryptInfo<FinStoreApp>>> {

        override fun onFailure(
            call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
            e: Throwable
        ) {
            // As in the plain callback, every transport failure gives the caller code 12003. Only
            // the recorded text differs for timeouts.
            if (e is SocketTimeoutException) {
                errorMessage = e.localizedMessage.takeUnless { it.isNullOrBlank() } ?: "Socket timeout"
                failure(
                    ApiError.withError(
                        app.getString(R.string.fin_applet_error_code_get_applet_info_failed),
                        12003
                    )
                )
            } else {
                errorMessage = e.localizedMessage.nullToEmpty()
                failure(
                    ApiError.withError(
                        app.getString(R.string.fin_applet_error_code_get_applet_info_failed),
                        12003
                    )
                )
            }

            recordEvent(
                envVersion = envVersion,
                appId = appId,
                sessionId = null,
                sequence = sequence,
                result = null,
                apiVersion = null,
                state = null,
                apiServer = storeConfig.apiServer,
                apiName = requestBody,
                name = errorMessage,
                code = scene,
                elapsed = System.currentTimeMillis()
            )
        }

        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
            response: Response<ApiResponse<EncryptInfo<FinStoreApp>>>
        ) {
            // The decryption and conversion below run on a fresh thread, off Retrofit's callback
            // thread.
            kotlin.concurrent.thread {
                if (response.isSuccessful) {
                    val apiResponse = response.body()!!
                    val resultApplet: FinApplet?
                    val data = apiResponse.data
                    // Missing data skips decryption and falls back to the caller's applet, the
                    // same as the plain callback.
                    if (data != null) {
                        val decrypt = data
                            .decryptInfo(
                                storeConfig.sdkSecret,
                                FinStoreApp::class.java
                            )
                        // The uuid check ties the decrypted data to this request. For example, a
                        // reply that carries another request's uuid fails with code 12006 and HTTP
                        // status 500. That case is not recorded.
                        if (decrypt.uuid == requestUuid) {
                            // Once the uuid matches, the decrypted data is expected to be present;
                            // null data throws here.
                            resultApplet = decrypt.data!!.toFinApplet(
                                null,
                                null,
                                createApiService().appletStore,
                                envVersion.nullToEmpty(),
                                storeConfig.apiServer,
                                null,
                                apiResponse.hashcode
                            )
                        } else {
                            val apiError = ApiError.withError(
                                app.getString(
                                    R.string.fin_applet_error_code_applet_info_decrypt_failed
                                ),
                                12006
                            )
                            apiError.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR
                            failure(apiError)
                            // resultApplet is assigned even though the thread returns next,
                            // because Kotlin requires the val to be set on every branch.
                            resultApplet = null
                            return@thread
                        }
                    } else {
                        // This fallback may be null if no applet was passed. The !! on the next
                        // check would then throw.
                        resultApplet = applet
                    }
                    if (AppletTypeFilter.matches(componentOnly, allowApplet, resultApplet!!)) {
                        val projectType = resultApplet.projectType
                        val message = app.getString(
                            R.string.fat_incorrect_project_type,
                            projectType
                        )
                        failure(ApiError.withError(message, 11013))
                        return@thread
                    }
                    applySequence(resultApplet, sequence)
                    // As in the plain callback, the response hashcode always replaces the applet's
                    // hashcode before success is called.
                    resultApplet.hashcode = apiResponse.hashcode
                    success(resultApplet)
                } else {
                    // Non-2xx responses are translated under code 12003 and recorded, the same as
                    // in AppletInfoCallback.
                    val error = ApiError.convert(response)
                        .translateSpecificError(
                            12003,
                            app.getString(
                                R.string.fin_applet_error_code_get_applet_info_failed
                            ),
                            app
                        )
                    failure(error)
                    errorMessage = error.bodyError
                    recordEvent(
                        envVersion = envVersion,
                        appId = appId,
                        sessionId = null,
                        sequence = sequence,
                        result = null,
                        apiVersion = null,
                        state = null,
                        apiServer = storeConfig.apiServer,
                        apiName = requestBody,
                        name = errorMessage,
                        code = scene,
                        elapsed = System.currentTimeMillis()
                    )
                }
            }
        }
    }


    /**
     * A companion object with its own name, so calls like AppletTypeFilter.matches resolve to it.
     * matches returns true when the applet must be rejected.
     */
    companion object AppletTypeFilter {
        fun matches(componentOnly: Boolean, allowApplet: Boolean, applet: FinApplet): Boolean {
            return if (componentOnly) {
                // With componentOnly, the applet is kept if it is a component, or if it is an
                // applet and allowApplet is set. For example, a plain applet with allowApplet
                // false gives !(true && false) && !false, which is true, so it is rejected.
                !(applet.isApplet && allowApplet) && !applet.isComponent
            } else {
                // Without componentOnly, any component is rejected and everything else is kept.
                applet.isComponent
            }
        }
    }
}
