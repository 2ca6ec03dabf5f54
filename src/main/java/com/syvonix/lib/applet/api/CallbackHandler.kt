/*
 * Builds the JSON answers that the JS-API handlers send back, each keyed by errMsg as "<api>:ok",
 * "<api>:fail <reason>" or "<api>:cancel", and wraps them in ICallback calls for the common
 * failures. Each callback helper is an extension plus a plain function that delegates to it, and
 * the plain one is renamed for the JVM. callbackDelegate adapts the host app's IAppletCallback
 * onto an ICallback.
 */
@file:JvmName("CallbackHandlerKt")

package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

/**
 * The answers the JS-API handlers give: `{"errMsg": "<api>:ok"}`, `"<api>:fail <reason>"`, and the
 * failure shapes shared by many handlers. Each callback helper has an extension form
 * (`callback.fail(msg)`) and a plain form (`fail(callback, msg)`); both answer the same.
 */
fun apiOk(api: String?): JSONObject = JSONObject().put("errMsg", "$api:ok")

fun apiOkString(api: String?): String = apiOk(api).toString()

fun apiOkWithErrNumber(api: String?): JSONObject = apiOk(api).put("errno", 0)

fun apiFail(api: String?): JSONObject = JSONObject().put("errMsg", "$api:fail")

/**
 * The reason follows a single space, and a null msg prints as the word null. For example,
 * apiFail("getLocation", "auth deny") gives {"errMsg":"getLocation:fail auth deny"}.
 */
fun apiFail(api: String?, msg: String?): JSONObject = JSONObject().put("errMsg", "$api:fail $msg")

fun apiFail(api: String?, t: Throwable): JSONObject = apiFail(api, t.message)

fun apiFailString(api: String?): String = apiFail(api).toString()

fun apiFailString(api: String?, msg: String?): String = apiFail(api, msg).toString()

fun apiCancelString(api: String?): String = JSONObject().put("errMsg", "$api:cancel").toString()

fun apiMsg(msg: String?): JSONObject = JSONObject().put("errMsg", msg)

/**
 * Permissions are joined by commas with no spaces, so api "x" with ["a","b"] gives "x:fail
 * unauthorized, permissions: a,b".
 */
fun unauthorizedMsg(api: String?, permissions: Array<String>): String =
    "$api:fail unauthorized, permissions: ${permissions.joinToString(",")}"

fun disableAuthorizedMsg(api: String?): String = "$api:fail auth deny, the user disabled the permission"

/**
 * errMsg is exactly msg, with no api prefix. The registry's BridgeCallback keeps it because that
 * callback adds errMsg only when none is set.
 */
fun ICallback.fail(msg: String) = onFail(apiMsg(msg))

/**
 * The extension and this function both compile to a static fail(ICallback, String), so their JVM
 * names must differ for both to exist.
 */
@JvmName("failCallback")
fun fail(callback: ICallback, msg: String) = callback.fail(msg)

fun ICallback.authDeny(api: String?) = onFail(apiFail(api, "auth deny"))

@JvmName("authDenyCallback")
fun authDeny(callback: ICallback, api: String?) = callback.authDeny(api)

fun ICallback.userDeny(api: String?) = onFail(apiFail(api, "user deny"))

@JvmName("userDenyCallback")
fun userDeny(callback: ICallback, api: String?) = callback.userDeny(api)

/** The host app's answer to an open-type call (IAppletOpenTypeHandler), as the JS call's answer. */
fun callbackDelegate(callback: ICallback): IAppletHandler.IAppletCallback = object : IAppletHandler.IAppletCallback {
    override fun onSuccess(data: JSONObject?) = callback.onSuccess(data)

    override fun onFailure() = callback.onFail()

    override fun onCancel() = callback.onCancel()
}

/**
 * A cancel reported through onFail, with an errMsg of just "cancel".
 */
fun ICallback.cancelAsFail() = onFail(apiMsg("cancel"))

@JvmName("cancelAsFailCallback")
fun cancelAsFail(callback: ICallback) = callback.cancelAsFail()

fun ICallback.disableAuthorized(api: String?) = onFail(apiMsg(disableAuthorizedMsg(api)))

@JvmName("disableAuthorizedCallback")
fun disableAuthorized(callback: ICallback, api: String?) = callback.disableAuthorized(api)

fun ICallback.unauthorized(api: String?, permissions: Array<String>) =
    onFail(apiMsg(unauthorizedMsg(api, permissions)))

@JvmName("unauthorizedCallback")
fun unauthorized(callback: ICallback, api: String?, permissions: Array<String>) =
    callback.unauthorized(api, permissions)

fun ICallback.disabled(api: String?) = onFail(apiFail(api, "disabled"))

@JvmName("disabledCallback")
fun disabled(callback: ICallback, api: String?) = callback.disabled(api)

fun ICallback.invalidScope(api: String?) = onFail(apiFail(api, "invalid scope"))

fun ICallback.apiUnimplemented(api: String?) = onFail(apiFail(api, "unimplemented"))

fun ICallback.unknownHost(msg: String?) = onFail(apiMsg("unknown host: $msg"))

fun ICallback.forceCellularNetworkError() = onFail(apiMsg("force cellular network error"))
