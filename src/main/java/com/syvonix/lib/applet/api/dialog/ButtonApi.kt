/*
 * Answers the single "buttonOpenTypeEvent" bridge event by switching on the "method" field of its
 * params. Most methods are forwarded to the host through host.callApi. Before getPhoneNumber is
 * forwarded, the "scope.getPhoneNumber" scope must be granted through AppletScopeManager. For
 * contact, missing message fields are first filled from the applet info and the current page. The
 * feedback and share branches do nothing.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.callbackDelegate
import com.syvonix.lib.applet.api.userDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import java.util.Objects
import org.json.JSONObject

internal class ButtonApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "ButtonModule"

        private const val GET_PHONE_NUMBER = "getPhoneNumber"
        private const val CHOOSE_AVATAR = "chooseAvatar"
        private const val LAUNCH_APP = "launchApp"
        private const val FEEDBACK = "feedback"
        private const val SHARE = "share"
        private const val CONTACT = "contact"
    }

    override fun apis(): Array<String> {
        return arrayOf("buttonOpenTypeEvent")
    }

    override fun invoke(event: String?, params: JSONObject?, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$params")
        // A null event or params returns without calling the callback.
        if (event == null || params == null) {
            return
        }
        // optString yields "" when "method" is absent, and "" matches no branch, so the callback
        // is not called.
        val method = params.optString("method")
        when (method) {
            GET_PHONE_NUMBER -> {
                // requireNonNull throws NullPointerException if the context is null.
                val manager = AppletScopeManager(Objects.requireNonNull(context), host.appId)
                val managerRequest = ScopeRequest()
                managerRequest.addScope("scope.getPhoneNumber")
                managerRequest.alwaysRequest = true

                manager.requestScope(
                    host,
                    managerRequest
                ) {
                    // The grant result is reported to the manager for this scope either way. The
                    // phone number is then fetched only when the scope was granted; otherwise
                    // userDeny answers the callback for this event.
                    manager.authResultCallback("scope.getPhoneNumber", it)
                    if (it) {
                        host.callApi(method) { api ->
                            api.getPhoneNumber(callbackDelegate(callback))
                        }
                    } else {
                        userDeny(callback, event)
                    }
                }
            }
            CHOOSE_AVATAR -> {
                host.callApi(method) { api ->
                    api.chooseAvatar(callbackDelegate(callback))
                }
            }
            LAUNCH_APP -> {
                val launchAppParamsObj = params.optJSONObject("params")
                // With no "params" object, appParameter is null and launchApp receives null.
                val appParameter = launchAppParamsObj?.optString("appParameter")
                host.callApi(method) { api ->
                    if (api.launchApp(appParameter)) {
                        // Success carries an empty JSON object, and a false result from launchApp
                        // goes to onFail.
                        callback.onSuccess(JSONObject())
                    } else {
                        callback.onFail()
                    }
                }
            }
            FEEDBACK -> {
                // The feedback page waits, commented, for MoreMenuHelper's goToFeedbackPage (in no
                // file: what it hands the host app's feedback handler is told nowhere).
                // host.callApi(method) { api ->
                    // MoreMenuHelper.goToFeedbackPage(host) {
                        // api.feedback(it)
                    // }
                // }
            }
            SHARE -> {
                // The callback is never called for SHARE.
                // Waits, commented, for MoreMenuHelper's forward-menu action (in no file).
                // MoreMenuHelper.invokeForwardMenuAction(host, from = "button")
            }
            CONTACT -> {
                // A missing "params" object gives a fresh one. Otherwise the caller's object is
                // changed in place by the put calls below.
                val contactParamsObj = params.optJSONObject("params") ?: JSONObject()
                val finAppInfo = host.finAppInfo
                val sendMessageTitle = contactParamsObj.optString("sendMessageTitle")
                // optString returns "" for an absent key, so a missing or empty title is replaced
                // by the applet's title.
                if (sendMessageTitle.isNullOrEmpty()) {
                    contactParamsObj.put("sendMessageTitle", finAppInfo.appTitle)
                }
                val sendMessagePath = contactParamsObj.optString("sendMessagePath")
                if (sendMessagePath.isNullOrEmpty()) {
                    // Default to the current page path without its file extension
                    var path: String? = null
                    host.currentPage?.url?.substringBefore('?')?.let {
                        // The query is left out, then the url is cut at the last dot of its final
                        // segment, e.g. "pages/index/index.html?x=1.5" becomes "pages/index/index"
                        // and "pages/a.b/c.html" becomes "pages/a.b/c". A url whose final segment
                        // has no dot is kept whole.
                        val index = it.lastIndexOf('.').let { dot -> if (dot > it.lastIndexOf('/')) dot else -1 }
                        path = it.substring(0, if (index < 0) it.length else index)
                    }
                    // With no current page or url, path stays null and an empty path is stored.
                    contactParamsObj.put("sendMessagePath", path ?: "")
                }
                // contact receives the object with both defaults filled in.
                host.callApi(method) { api ->
                    if (api.contact(contactParamsObj)) {
                        callback.onSuccess(JSONObject())
                    } else {
                        callback.onFail()
                    }
                }
            }
        }
    }

}
