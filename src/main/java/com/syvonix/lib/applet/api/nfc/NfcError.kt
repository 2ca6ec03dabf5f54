/*
 * Maps NFC outcomes to a numeric errCode and a message string resource. toJsonResult turns an
 * entry into an applet result object: a failure built by apiFail with the localized message, or,
 * for OK only, a success object.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Context

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk

import org.json.JSONObject

/**
 * The codes do not follow declaration order (IS_OFF is 13001 but USER_NOT_AUTHORIZED 13019 comes
 * before INVALID_PARAMETER 13011), so use code and not ordinal.
 */
enum class NfcError(val code: Int, val messageRes: Int) {
    OK(0, 0) {
        // Overridden because messageRes is 0 here and getString could not resolve it. The result
        // carries errCode 0.
        override fun toJsonResult(context: Context, api: String): JSONObject {
            return apiOk(api).put("errCode", 0)
        }
    },

    NOT_SUPPORTED(13000, R.string.fin_error_nfc_not_supported),
    IS_OFF(13001, R.string.fin_error_nfc_is_off),
    UNKNOWN_ERROR(13010, R.string.fin_error_nfc_unknown),
    USER_NOT_AUTHORIZED(13019, R.string.fin_error_user_not_authorized),
    INVALID_PARAMETER(13011, R.string.fin_error_invalid_parameter),
    PARSE_NDEF_MSG_FAILED(13012, R.string.fin_error_parse_ndef_msg_failed),

    DISCOVERY_ALREADY_STARTED(13021, R.string.fin_error_nfc_discovery_already_started),
    DISCOVERY_NOT_STARTED(13018, R.string.fin_error_nfc_discovery_not_started),

    TECH_ALREADY_CONNECTED(13022, R.string.fin_error_tech_already_connected),
    TECH_NOT_CONNECTED(13023, R.string.fin_error_tech_not_connected),
    TAG_NOT_DISCOVERED(13013, R.string.fin_error_nfc_tag_not_discovered),
    INVALID_TECH(13014, R.string.fin_error_invalid_tech),
    UNAVAILABLE_TECH(13015, R.string.fin_error_unavailable_tech),
    FUNCTION_NOT_SUPPORT(13024, R.string.fin_error_function_not_support),
    SYSTEM_INTERNAL_ERROR(13017, R.string.fin_error_system_internal_error),
    CONNECT_FAIL(13016, R.string.fin_error_connect_fail);

    open fun toJsonResult(context: Context, api: String): JSONObject {
        // The message is prefixed with a colon. For example, IS_OFF gives apiFail(api, ":" + its
        // text) with errCode 13001.
        return apiFail(api, context.getString(messageRes).let { ":$it" })
            .put("errCode", code)
    }
}
