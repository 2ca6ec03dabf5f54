/*
 * Serves four applet API calls about permission scopes and subscription messages, dispatched by
 * name through invoke. Scope settings are read and requested through AppletScopeManager.
 * openSetting either hands off to a configured IScopeSettingHandler or launches a settings screen
 * whose result comes back through onActivityResult. requestSubscribeMessage validates template
 * ids, fetches the templates over Retrofit, and then answers from stored results, reports them, or
 * shows a dialog before reporting. Two fields are shared across calls: requestPending refuses a
 * second subscribe request until a completion path clears it, and inBackground, kept by a
 * lifecycle observer, refuses the subscribe flow while the activity is stopped.
 */
package com.syvonix.lib.applet.api.setting

import android.content.Intent

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.IntentsKt.createAppletScopeSettingIntent
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletSubscribeDialogCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletSubscribeMessageDialog
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.isActivityUnavailable
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.network.api.ApiClientProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletTemplateAuthReq
import com.syvonix.lib.applet.rest.model.AppletTemplateListResp
import com.syvonix.lib.applet.rest.model.TemplateInfo
import com.syvonix.lib.applet.rest.model.TemplateReportAuthInfo
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler
import com.syvonix.lib.applet.utils.SdkUtils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bound to one host; its activity serves both as the BaseApi context and as the lifecycle source
 * watched in init, and its configs and app info feed every network call below.
 */
class AuthorizeApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        /**
         * Request code passed to startActivityForResult by openSetting and matched in
         * onActivityResult; results with any other code only reach the superclass call.
         */
        private const val REQUEST_OPEN_SETTING = 1024
    }

    /**
     * Set just before the template list request is enqueued and reset on the terminal success or
     * failure paths of requestSubscribeMessage; while it is true, a new request fails with "last
     * call has not ended" and no errCode.
     */
    private var requestPending: Boolean = false
    /**
     * True between onStop and onStart of the host activity. It starts false, so a request made
     * before the first onStart is treated as foreground.
     */
    private var inBackground: Boolean = false

    init {
        // The observer is added once, at construction; its callbacks write inBackground and
        // requestSubscribeMessage reads it.
        host.activity.lifecycle.addObserver(object : LifecycleObserverAdapter() {
            override fun onStart() {
                inBackground = false
            }

            override fun onStop() {
                inBackground = true
            }
        })
    }

    /**
     * Names this class answers to; invoke must handle each one, since a name without a branch in
     * its when would get no callback at all.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "openSetting",
            "getSetting",
            "authorize",
            "requestSubscribeMessage"
        )
    }

    /**
     * Routes by exact name. getSetting and authorize also receive the api name so their ok and
     * error results are labelled with it.
     */
    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        when (api) {
            "openSetting" -> openSetting(param, callback)
            "getSetting" -> getSetting(api, param, callback)
            "authorize" -> authorize(api, param, callback)
            "requestSubscribeMessage" -> requestSubscribeMessage(param, callback)
        }
    }

    /**
     * Completes openSetting's callback. The settings screen may return a JSON string in
     * EXTRA_OPEN_SETTING_RESULT, which is parsed and passed on as the result; a missing, empty or
     * unparsable extra falls back to a plain openSetting ok result, so the caller gets onSuccess
     * in every case and never onFail.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback?
    ) {
        // The superclass runs first, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data, callback)
        if (requestCode == REQUEST_OPEN_SETTING) {
            // With a null callback the result is dropped without parsing.
            callback?.let {
                val result = data?.getStringExtra("EXTRA_OPEN_SETTING_RESULT")
                if (result.isNullOrEmpty()) {
                    callback.onSuccess(apiOk("openSetting"))
                } else {
                    try {
                        val json = JSONObject(result)
                        callback.onSuccess(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onSuccess(apiOk("openSetting"))
                    }
                }
            }
        }
    }

    private fun openSetting(param: JSONObject, callback: ICallback) {
        // Defaults to false when absent and is forwarded to the built-in settings screen only.
        val withSubscriptions = param.optBoolean("withSubscriptions", false)
        val finAppInfo = host.finAppInfo
        // If the handler class named in the config yields an instance that wants a custom page for
        // this applet, that page opens and the method returns without starting an activity, so no
        // onActivityResult follows and this path never calls the callback.
        IScopeSettingHandler.getInstance(host.finAppConfig.scopeSettingHandlerClass)?.let {
            if (it.customizeSettingPageOnAppletInfo(finAppInfo.toFinApplet())) {
                it.openCustomizeSettingPage(context!!, finAppInfo.toFinApplet())
                return
            }
        }

        // Fallback path: the built-in settings screen for this applet's id and title.
        val intent = createAppletScopeSettingIntent(
            context!!,
            finAppInfo.appId,
            finAppInfo.appTitle,
            withSubscriptions,
            true
        )
        // Launched through the callback so the result returns to this API's onActivityResult under
        // REQUEST_OPEN_SETTING.
        callback.startActivityForResult(intent, REQUEST_OPEN_SETTING)
    }

    /**
     * Builds authSetting, a map from scope name to boolean, from the stored scope list, then
     * either returns it at once or adds subscription settings first.
     */
    private fun getSetting(api: String, param: JSONObject, callback: ICallback) {
        val scopeManager = AppletScopeManager(context!!, host.appId)
        val scopes = scopeManager.getAppletScopeList(false)
        // Records whether scope.userLocation has its own entry; when it doesn't, the
        // background-location entry may add one below.
        val userScope = scopes.firstOrNull { "scope.userLocation" == it.scope }
        val hasUserScope = userScope != null

        val authSetting = JSONObject()
        scopes.forEach { bean ->
            if (bean.isLocationScope || bean.isLocationBackgroundScope) {
                // Combined status of all location scopes, recomputed for each location bean from
                // the whole list.
                val sdkCombineLocationScopeStatus =
                    AppletScopeBean.getCombineLocationScopeStatus(scopes)
                // Foreground location reports true whenever the combined status is at least
                // allow-when-using, even if its own isAllow is false; otherwise it reports its own
                // flag.
                if (bean.isLocationScope) {
                    if (sdkCombineLocationScopeStatus.isAtLeastAllowWhenUsing) {
                        authSetting.put(bean.scope, true)
                    } else {
                        authSetting.put(bean.scope, bean.isAllow)
                    }
                } else {
                    // Background bean: with no userLocation entry in the list, a
                    // scope.userLocation key set to true is added when the combined status is at
                    // least allow-when-using, and nothing is added otherwise. The bean's own entry
                    // always uses isAllow.
                    if (!hasUserScope) {
                        if (sdkCombineLocationScopeStatus.isAtLeastAllowWhenUsing) {
                            authSetting.put("scope.userLocation", true)
                        }
                    }
                    authSetting.put(bean.scope, bean.isAllow)
                }
            } else {
                // Other scopes map straight to isAllow; if a scope name occurs twice, the later
                // put overwrites the earlier one.
                authSetting.put(bean.scope, bean.isAllow)
            }
        }
        // apiOk supplies the base result for this api name, and authSetting is attached to it
        // under its own key.
        val resultJSon = apiOk(api)
        resultJSon.put("authSetting", authSetting)

        val withSubscriptions = param.optBoolean("withSubscriptions", false)
        // Without subscriptions the answer is given synchronously; with them it is sent only after
        // the network call in getSubscriptionSettings finishes.
        if (!withSubscriptions) {
            callback.onSuccess(resultJSon)
        } else {
            getSubscriptionSettings(resultJSon, callback)
        }
    }

    /**
     * Validates one scope, asks for it through the scope manager with this host, records the
     * outcome, and maps it to ok or authDeny.
     */
    fun authorize(api: String, param: JSONObject, callback: ICallback) {
        // check valid
        val scope = param.optString("scope")
        val scopeManager = AppletScopeManager(context!!, host.appId)
        // isScopeValid returns the matching scope object or null; null answers invalidScope and
        // stops before any request is made.
        val appletScope = scopeManager.isScopeValid(scope) ?: return callback.invalidScope(api)

        // check authorization
        val scopeRequest = ScopeRequest().apply {
            addScope(appletScope)
        }
        // selected receives the user's boolean choice; authResultCallback is told first, then the
        // caller gets ok for true or authDeny for false.
        scopeManager.requestScope(host, scopeRequest, selected = {
            scopeManager.authResultCallback(appletScope.scope, it)
            if (it) {
                callback.onSuccess(apiOk(api))
            } else {
                callback.authDeny(api)
            }
        })
    }

    /**
     * Checks run in a fixed order and the first failure ends the call with onFail: user id set,
     * tmplIds an array, array non-empty, each id usable, activity in foreground, at most three
     * distinct ids, no request pending. Only then is requestPending set and the template list
     * fetched.
     */
    private fun requestSubscribeMessage(param: JSONObject, callback: ICallback) {
        // check login
        val userId = host.finAppConfig.userId
        // A missing or empty userId fails before any parameter is looked at.
        if (userId.isNullOrEmpty()) {
            JSONObject().run {
                put("errCode", 10000)
                put("errMsg", "UserId not set")
                callback.onFail(this)
            }
            return
        } else {
            // The type is checked with opt, so a string or object given as tmplIds fails with
            // 10001 instead of being read as an array.
            if (param.opt("tmplIds") !is JSONArray) {
                JSONObject().run {
                    put("errCode", 10001)
                    put("errMsg", "parameter error: parameter.tmplIds should be Array")
                    callback.onFail(this)
                }
                return
            }
            var templateArray = param.optJSONArray("tmplIds")
            // An empty array fails with its own message under the same code.
            if (templateArray == null || templateArray.length() == 0) {
                JSONObject().run {
                    put("errCode", 10001)
                    put("errMsg", "TmplIds can't be empty")
                    callback.onFail(this)
                }
                return
            } else {
                // Insertion-ordered set: duplicate ids collapse, so ["a","a","b"] counts as two
                // templates and reaches the server as "a,b".
                val tmplIds = linkedSetOf<String>()
                var length = templateArray.length()
                for (i in 0 until length) {
                    // One bad element fails the whole call; besides empty text, the literal text
                    // "null" is rejected.
                    val templateId = templateArray.getString(i)
                    if (!templateId.isNullOrEmpty() && templateId != "null") {
                        tmplIds.add(templateId)
                    } else {
                        JSONObject().run {
                            put("errCode", 10004)
                            put("errMsg", "Invalid template id")
                            callback.onFail(this)
                        }
                        return
                    }
                }

                // Foreground is checked before the count limit, so a background call with four ids
                // reports 10005, not 20003.
                if (inBackground) {
                    JSONObject().run {
                        put("errCode", 10005)
                        put("errMsg", "Cannot show subscribe message UI")
                        callback.onFail(this)
                    }
                    return
                } else {
                    // The limit applies after de-duplication: five entries holding three distinct
                    // ids pass.
                    if (tmplIds.size > 3) {
                        JSONObject().run {
                            put("errCode", 20003)
                            put("errMsg", "Templates count out of max bounds")
                            callback.onFail(this)
                        }
                        return
                    }
                }

                // Checked after validation, so invalid parameters still fail with their own codes
                // while a call is in flight.
                if (requestPending) {
                    JSONObject().run {
                        put("errMsg", "last call has not ended")
                        callback.onFail(this)
                    }
                    return
                }

                // The server receives all ids as one comma-separated string.
                val messageTemplateId = tmplIds.joinToString(",")
                val config = host.finStoreConfig
                val miniProgramId = host.finAppInfo.appId
                // The user id is encoded before sending; a null encoding is sent as an empty
                // string.
                val encodeUserId = SdkUtils.getInstance().encodeContentBySM(userId) ?: ""
                // Set before enqueue so a second call arriving while this one is in flight is
                // refused.
                requestPending = true
                ApiClientProvider.getApi().getAppletTemplateList(
                    config = gSon.toJson(config),
                    encodeUserId = encodeUserId,
                    miniProgramId = miniProgramId,
                    messageTemplateId = messageTemplateId
                ).enqueue(object : Callback<ApiResponse<AppletTemplateListResp>> {
                    override fun onResponse(
                        call: Call<ApiResponse<AppletTemplateListResp>>,
                        response: HttpResponse<ApiResponse<AppletTemplateListResp>>
                    ) {
                        // An HTTP success with a list hands over to handleTemplates, which clears
                        // requestPending from then on; an empty list fails with 20001, and missing
                        // data or list fails with 10002.
                        if (response.isSuccessful) {
                            (response.body() as ApiResponse<AppletTemplateListResp>).data?.list?.let {
                                if (it.isEmpty()) {
                                    JSONObject().run {
                                        put("errCode", 20001)
                                        put(
                                            "errMsg",
                                            "No template data return, verify the template id exist"
                                        )
                                        callback.onFail(this)
                                        requestPending = false
                                    }
                                    // Returns from onResponse; the elvis run block below runs only
                                    // when data or list is null, since let otherwise yields a
                                    // non-null Unit.
                                    return
                                } else {
                                    handleTemplates(it, callback)
                                }
                            } ?: run {
                                JSONObject().run {
                                    put("errCode", 10002)
                                    put("errMsg", "Request list fail")
                                    callback.onFail(this)
                                    requestPending = false
                                }
                                return
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            // HTTP error: the server's error code is matched by substring in
                            // order. Template-not-found and common errors map to 20001, a preview
                            // applet to 10001, and anything else, including a blank code, to
                            // 10002.
                            val apiError = ApiError.convert(response)
                            val throwable = Throwable(
                                if (apiError.errorMsg.isNullOrBlank()) apiError.bodyError else apiError.errorMsg
                            )
                            JSONObject().run {
                                if (apiError.errcode.hasText() && apiError.errcode!!.contains(
                                        "ECODE_MESSAGE_TEMPLATE_NOT_EXIST"
                                    )
                                ) {
                                    put("errCode", 20001)
                                    put(
                                        "errMsg",
                                        "No template data return, verify the template id exist"
                                    )
                                    callback.onFail(this)
                                    requestPending = false
                                } else if ((apiError.errcode.hasText()
                                            && apiError.errcode!!
                                        .contains("ECODE_MESSAGE_TEMPLATE_MINI_APP_IS_TEMP")
                                            )
                                ) {
                                    put("errCode", 10001)
                                    put(
                                        "errMsg",
                                        "Subscription messages are not supported for preview MiniPrograms that are not linked to a real MiniProgramID"
                                    )
                                    callback.onFail(this)
                                    requestPending = false
                                } else if (apiError.errcode.hasText() && apiError.errcode!!.contains(
                                        "ECODE_MESSAGE_TEMPLATE_COMMON_ERR"
                                    )
                                ) {
                                    // A common error keeps the server's message when it has one
                                    // and uses the default text otherwise.
                                    put("errCode", 20001)
                                    put(
                                        "errMsg",
                                        apiError.errorMsg
                                            ?: "No template data return, verify the template id exist"
                                    )
                                    callback.onFail(this)
                                    requestPending = false
                                } else {
                                    put("errCode", 10002)
                                    put("errMsg", "Request list fail")
                                    callback.onFail(this)
                                    requestPending = false
                                }
                            }
                        }
                    }

                    // Network failure path; each branch below reports onFail and clears
                    // requestPending, so a later request can proceed.
                    override fun onFailure(
                        call: Call<ApiResponse<AppletTemplateListResp>>,
                        throwable: Throwable
                    ) {
                        FLog.d("RestUtil", "request onFailure:${throwable.localizedMessage}")
                        JSONObject().run {
                            // A transport failure carries no API error code
                            val errcode: String? = null
                            if (errcode.hasText() && errcode!!.contains("ECODE_MESSAGE_TEMPLATE_NOT_EXIST")) {
                                put("errCode", 20001)
                                put(
                                    "errMsg",
                                    "No template data return, verify the template id exist"
                                )
                                callback.onFail(this)
                                requestPending = false
                            } else if (errcode.hasText() && errcode!!.contains("ECODE_MESSAGE_TEMPLATE_MINI_APP_IS_TEMP")) {
                                put("errCode", 10001)
                                put(
                                    "errMsg",
                                    "Subscription messages are not supported for preview MiniPrograms that are not linked to a real MiniProgramID"
                                )
                                callback.onFail(this)
                                requestPending = false
                            } else if (errcode.hasText() && errcode!!.contains(
                                    "ECODE_MESSAGE_TEMPLATE_COMMON_ERR"
                                )
                            ) {
                                put("errCode", 20001)
                                put(
                                    "errMsg",
                                    "No template data return, verify the template id exist"
                                )
                                callback.onFail(this)
                                requestPending = false
                            } else {
                                put("errCode", 10002)
                                put("errMsg", "Request list fail")
                                callback.onFail(this)
                                requestPending = false
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Filters the fetched templates, requires a single subscribeType, then chooses between
     * answering from stored results, reporting stored results, or asking the user through a
     * dialog. Its terminal paths call the callback and clear requestPending.
     */
    private fun handleTemplates(list: List<TemplateInfo>, callback: ICallback) {
        val templates = arrayListOf<TemplateInfo>()
        // Typed Any? so a null subscribeType counts as a distinct value in the type check.
        val types = hashSetOf<Any?>()
        list.forEach { template ->
            if (template.messageTemplateId.hasText() && template.title.hasText()) {
                templates.add(template)
                types.add(template.subscribeType)
            }
        }

        if (templates.isEmpty()) {
            JSONObject().run {
                put("errCode", 20001)
                put("errMsg", "No template data return, verify the template id exist")
                callback.onFail(this)
                requestPending = false
            }
            return
        }

        // Mixed types fail: two kept templates with different subscribeType give a set of size 2
        // and error 20002.
        if (types.size > 1) {
            JSONObject().run {
                put("errCode", 20002)
                put("errMsg", "Templates type must be same")
                callback.onFail(this)
                requestPending = false
            }
            return
        }

        val authResult = JSONObject()
        var isAllAuthed = true
        var needReportTemplateAuth = false
        // Classifies in list order: enableStatus 2 uses the stored result; authorizationType 2
        // uses it too but must be reported; any other template stops the loop and forces the
        // dialog. For example, [enableStatus 2, authorizationType 2] reports, while [enableStatus
        // 2, neither] shows the dialog.
        for (template in templates) {
            if (template.enableStatus == 2) {
                // updateAuthResult fills authResult from the template's own fields; it must run
                // before authResult is read.
                template.updateAuthResult()
                authResult.put(template.messageTemplateId, template.authResult)
            } else if (template.authorizationType == 2) {
                template.updateAuthResult()
                authResult.put(template.messageTemplateId, template.authResult)
                needReportTemplateAuth = true
            } else {
                isAllAuthed = false
                // break leaves later templates unclassified; the dialog still receives the full
                // filtered list.
                break
            }
        }

        if (isAllAuthed && !needReportTemplateAuth) {
            //NO.1：授权状态是获取过的值直接返回值
            callback.onSuccess(authResult)
            requestPending = false
        } else {
            if (isAllAuthed) {
                // All results are stored but some need reporting. A null map from the server
                // answers with the stored results; otherwise server codes 1, 2 and 3 overwrite
                // entries as accept, reject and ban, and any other code keeps the stored value.
                reportTemplateAuth(templates, onResult = {
                    if (it == null) {
                        templates.forEach {
                            authResult.put(it.messageTemplateId, it.authResult)
                        }
                        callback.onSuccess(authResult)
                        requestPending = false
                    } else {
                        it.forEach {
                            val result = when (it.value) {
                                1 -> "accept"
                                2 -> "reject"
                                3 -> "ban"
                                else -> null
                            }
                            if (result != null) {
                                authResult.put(it.key, result)
                            }
                        }
                        callback.onSuccess(authResult)
                        requestPending = false
                    }
                }, onError = { _, apiError ->
                    JSONObject().run {
                        val errcode = apiError?.errcode
                        if (errcode.hasText() && apiError?.errcode?.contains("ECODE_MESSAGE_TEMPLATE_COMMON_ERR") == true) {
                            put("errCode", 10003)
                            put("errMsg", apiError?.errorMsg ?: "Request subscribe fail")
                            callback.onFail(this)
                            requestPending = false
                        } else {
                            put("errCode", 10003)
                            put("errMsg", "Request subscribe fail")
                            callback.onFail(this)
                            requestPending = false
                        }
                    }
                })
            } else {
                //NO.2：授权状态不全、直接弹起弹窗
                // The dialog is made on the main thread (the store's reply may come on the HTTP
                // client's thread: Retrofit posts to the main thread only when it finds Android).
                if (!host.activity.isActivityUnavailable()) host.activity.runOnUiThread {
                    AppletSubscribeMessageDialog(host.activity,
                        host.finAppInfo,
                        templates,
                        host.finAppConfig,
                        object : AppletSubscribeDialogCallback {
                            // The dialog hands back the templates carrying the user's choices;
                            // their results are recorded first, then reported, and server codes
                            // override them as in the stored-results branch.
                            override fun onComplete(list: List<TemplateInfo>) {
                                list.forEach {
                                    authResult.put(it.messageTemplateId, it.authResult)
                                }

                                // Reports the whole returned list; reportTemplateAuth itself
                                // leaves out ids that are empty or have enableStatus 2.
                                reportTemplateAuth(list, onResult = {
                                    if (it == null) {
                                        callback.onSuccess(authResult)
                                        requestPending = false
                                    } else {
                                        it.forEach { entry ->
                                            val result = when (entry.value) {
                                                1 -> "accept"
                                                2 -> "reject"
                                                3 -> "ban"
                                                else -> null
                                            }
                                            if (result != null) {
                                                authResult.put(entry.key, result)
                                            }
                                        }
                                        callback.onSuccess(authResult)
                                        requestPending = false
                                    }
                                }, onError = { _, apiError ->
                                    JSONObject().run {
                                        val errcode = apiError?.errcode
                                        if (errcode.hasText() && apiError?.errcode?.contains("ECODE_MESSAGE_TEMPLATE_COMMON_ERR") == true) {
                                            put("errCode", 10003)
                                            put(
                                                "errMsg",
                                                apiError?.errorMsg ?: "Request subscribe fail"
                                            )
                                            callback.onFail(this)
                                            requestPending = false
                                        } else {
                                            put("errCode", 10003)
                                            put("errMsg", "Request subscribe fail")
                                            callback.onFail(this)
                                            requestPending = false
                                        }
                                    }
                                })
                            }

                        }).show()
                }
            }

        }
    }

    /**
     * Adds subscriptionsSetting to the getSetting result. mainSwitch is always true, and every
     * outcome, HTTP errors and network failure included, ends in onSuccess; only itemSettings
     * depends on a successful reply with a list.
     */
    private fun getSubscriptionSettings(param: JSONObject, callback: ICallback) {
        val config = host.finStoreConfig
        val miniProgramId = host.finAppInfo.appId
        val encodeUserId = SdkUtils.getInstance().encodeContentBySM(host.finAppConfig.userId) ?: ""
        val subscriptionsSetting = JSONObject()
        subscriptionsSetting.put("mainSwitch", true)
        // Same endpoint as requestSubscribeMessage but called without a messageTemplateId argument
        // and without touching requestPending, so it never blocks or is blocked by a subscribe
        // request.
        ApiClientProvider.getApi().getAppletTemplateList(
            config = gSon.toJson(config),
            encodeUserId = encodeUserId,
            miniProgramId = miniProgramId
        ).enqueue(object : Callback<ApiResponse<AppletTemplateListResp>> {
            override fun onResponse(
                call: Call<ApiResponse<AppletTemplateListResp>>,
                response: HttpResponse<ApiResponse<AppletTemplateListResp>>
            ) {
                if (response.isSuccessful) {
                    (response.body() as ApiResponse<AppletTemplateListResp>).data?.list?.let {
                        val itemSettings = JSONObject()
                        it.forEach {
                            // Templates with an empty id are skipped; each kept one has its
                            // authResult refreshed before it is read.
                            if (it.messageTemplateId.isNotEmpty()) {
                                it.updateAuthResult()
                                itemSettings.put(it.messageTemplateId, it.authResult)
                            }
                        }

                        subscriptionsSetting.put("itemSettings", itemSettings)
                        param.put("subscriptionsSetting", subscriptionsSetting)
                        callback.onSuccess(param)

                    } ?: run {
                        param.put("subscriptionsSetting", subscriptionsSetting)
                        callback.onSuccess(param)
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val apiError = ApiError.convert(response)
                    val throwable = Throwable(
                        if (apiError.errorMsg.isNullOrBlank()) apiError.bodyError else apiError.errorMsg
                    )
                    // An HTTP error degrades to a result without itemSettings instead of failing
                    // getSetting.
                    param.put("subscriptionsSetting", subscriptionsSetting)
                    callback.onSuccess(param)
                }
            }

            override fun onFailure(
                call: Call<ApiResponse<AppletTemplateListResp>>,
                throwable: Throwable
            ) {
                FLog.d("RestUtil", "request onFailure:${throwable.localizedMessage}")
                param.put("subscriptionsSetting", subscriptionsSetting)
                callback.onSuccess(param)
            }
        })
    }

    /**
     * Builds one report entry per eligible template and posts them. onResult gets the server's map
     * from id to status code, which may be null; onError gets HTTP or network failures, with an
     * ApiError only for HTTP ones.
     */
    private fun reportTemplateAuth(
        list: List<TemplateInfo>, onResult: (Map<String, Int>?) -> Unit,
        onError: (Throwable, ApiError?) -> Unit
    ) {
        val params = arrayListOf<TemplateReportAuthInfo>()
        list.forEach {
            // Templates with an empty id or enableStatus 2 are not reported; an empty params list
            // is still sent.
            if (!it.messageTemplateId.isNullOrEmpty() && it.enableStatus != 2) {
                val acceptedChannelList: ArrayList<String> = arrayListOf()
                it.channels.forEach {
                    if (it.channelStatus == 1) {
                        acceptedChannelList.add(it.channelCode)
                    }
                }
                // Status 1 if any channel has channelStatus 1, else 2: channels with statuses [0,
                // 1] report 1 with one accepted channel code, while [0] reports 2 with an empty
                // list.
                var status = 1
                if (acceptedChannelList.size <= 0) {
                    status = 2
                }
                params.add(
                    TemplateReportAuthInfo(
                        it.messageTemplateId,
                        status,
                        it.authorizationType,
                        acceptedChannelList
                    )
                )
            }
        }

        val config = host.finStoreConfig

        val userId = host.finAppConfig.userId
        val encodeUserId = SdkUtils.getInstance().encodeContentBySM(userId) ?: ""
        // A null appId is sent as an empty string.
        val miniProgramId = host.finAppInfo.appId ?: ""
        val appletTemplateAuthReq =
            AppletTemplateAuthReq(miniProgramId, encodeUserId, 1, params)
        // Signed with the store config's secret and crypt type after the request is fully built
        // and before it is sent.
        appletTemplateAuthReq.generateSign(config.sdkSecret, config.cryptType)
        ApiClientProvider.getApi()
            .templateAuth(gSon.toJson(config), appletTemplateAuthReq).enqueue(object :
                Callback<ApiResponse<Map<String, Int>?>> {
                override fun onResponse(
                    call: Call<ApiResponse<Map<String, Int>?>>,
                    response: HttpResponse<ApiResponse<Map<String, Int>?>>
                ) {
                    // A successful HTTP reply always goes to onResult, even when data is null.
                    if (response.isSuccessful) {
                        (response.body() as ApiResponse<Map<String, Int>?>).let {
                            onResult(it.data)
                        }
                    } else {
                        FLog.d("RestUtil", "response is not successful:$response")
                        val apiError = ApiError.convert(response)
                        onError(
                            Throwable(
                                if (apiError.errorMsg.isNullOrBlank()) apiError.bodyError else apiError.errorMsg
                            ),
                            apiError
                        )
                    }
                }

                override fun onFailure(
                    call: Call<ApiResponse<Map<String, Int>?>>,
                    throwable: Throwable
                ) {
                    FLog.d("RestUtil", "request onFailure:${throwable.localizedMessage}")
                    // No ApiError here, so the callers' error handlers take their generic 10003
                    // branch.
                    onError(throwable, null)
                }

            })

    }
}
