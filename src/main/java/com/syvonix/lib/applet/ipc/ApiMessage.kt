/*
 * Handles the applet processes' requests in the main process by forwarding each to one SDK object
 * and turning that object's outcome into an IpcCallback answer. Navigation goes to the applet API
 * manager. JSSDK config, profile, share and extension APIs go to handlers the host registers. The
 * record methods convert the string fields they receive before recording in DIRECT mode. No state
 * is kept between calls, so every method works only from its arguments, its context and the
 * FinAppClient singletons.
 */
package com.syvonix.lib.applet.ipc

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.Event
import android.graphics.Bitmap
import android.os.RemoteException
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import com.syvonix.lib.applet.report.ReportEventStore
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

/**
 * The main process's side of the applet processes' calls (`Host.invokeAidlServerApi`). Applets
 * run in the main process here, so the calls reach the SDK's main-process objects directly: the
 * applet starts and closes go to [FinAppClient.appletApiManager], the user profile to the host
 * app's [IUserProfileHandler], a share to its [IAppletHandler], an applet's recorded events
 * (report/EventReporter's) to the SDK's recorder, which records each at once (its applet side has
 * already held it back and filled it in).
 */
class ApiMessage(private val context: Context) {

    /** Closes the applet [appId] went back from, which uncovers the applet [fromAppId] that opened it. */
    fun navigateBackApp(appId: String, extraJson: String, fromAppId: String) {
        // This is the same manager call as finishRunningApplet, keyed by the applet that went
        // back.
        FinAppClient.appletApiManager.finishRunningApplet(appId)
    }

    /** Opens the applet of [info] (a FinAppInfo's JSON), as the calling applet named it. */
    fun navigateToApp(appId: String, info: String, keepAlive: Boolean, preload: Boolean, forceUpdate: Boolean) {
        // info is parsed as a whole FinAppInfo. A null finStoreConfig gives a null apiServer. A
        // sequence of 0 or less is passed as null, so 0 becomes null while 12 is kept.
        val appInfo = gSon.fromJson(info, FinAppInfo::class.java)
        // No callback is passed here, so the calling applet gets no result of this start.
        FinAppClient.appletApiManager.startApplet(context, appInfo.finStoreConfig?.apiServer, appId,
            appInfo.sequence.takeIf { it > 0 }, appInfo.startParams, null)
    }

    /**
     * Delegates with a null apiServer and a null fromAppId, which leaves the store choice to the
     * fuller overload.
     */
    fun navigateToApp(
        requestType: String?, appId: String, startParams: String, extraData: Map<String, Any?>?,
        keepAlive: Boolean, preload: Boolean, forceUpdate: Boolean, callback: IpcCallback
    ) = navigateToApp(requestType, null, appId, startParams, null, extraData, keepAlive, preload, forceUpdate, callback)

    /** Opens the applet [appId] of the store at [apiServer] (the first store when none), opened by [fromAppId]. */
    fun navigateToApp(
        requestType: String?, apiServer: String?, appId: String, startParams: String, fromAppId: String?,
        extraData: Map<String, Any?>?, keepAlive: Boolean, preload: Boolean, forceUpdate: Boolean, callback: IpcCallback
    ) {
        // Malformed startParams JSON makes Gson throw here, before the manager is called.
        val params = gSon.fromJson(startParams, FinAppInfo.StartParams::class.java)
        // Answer turns the start's success into an empty success, and its error code and message
        // into onFail.
        FinAppClient.appletApiManager.startApplet(context, apiServer, appId, null, params, Answer(callback), fromAppId)
    }

    fun navigateToAppByQrCode(qrCode: String, keepAlive: Boolean, preload: Boolean) {
        // Starts from the QR code with no callback, so the outcome is not sent back.
        FinAppClient.appletApiManager.startAppletByQrcode(context, qrCode, null)
    }

    fun finishRunningApplet(appId: String) {
        FinAppClient.appletApiManager.finishRunningApplet(appId)
    }

    /**
     * A <web-view> page's JSSDK config (getJSSDKConfig) from the host app's config handler, asked
     * when the applet's process holds none; one process here, so it is the same handler.
     */
    fun invoke(params: String, callback: IpcCallback) {
        // With no config handler the caller fails at once with -1. The elvis return sends that
        // failure and ends the method.
        val handler = FinAppProcessClient.appletConfigHandler ?: return callback.onFail(-1, "no config handler")
        // params is raw JSON text, and JSONObject throws on malformed text before the handler is
        // reached.
        handler.getJSSDKConfig(JSONObject(params), object : IAppletHandler.IAppletCallback {
            // A null result becomes a null success payload, not an empty object.
            override fun onSuccess(data: JSONObject?) = callback.onSuccess(data?.toString())

            override fun onFailure() = callback.onFail(-1, null)

            override fun onCancel() = callback.onCancel()
        })
    }

    /** An applet's load outcome reaches the SDK's manager (its start callback; a failure, the lifecycle observer too). */
    fun onAppletLoadResult(success: Boolean, appId: String?, code: Int, msg: String?) {
        // A null appId becomes an empty string for both outcomes, and a failure keeps the code and
        // message given.
        if (success) FinAppClient.appletApiManager.onAppletLoadSuccess(appId.orEmpty())
        else FinAppClient.appletApiManager.onAppletLoadFail(appId.orEmpty(), code, msg)
    }

    /** The user's profile from the host app's handler; it fails when the host app gives none. */
    fun getUserProfile(appId: String, finAppInfoJson: String, callback: IpcCallback) {
        // The handler class comes from the SDK config. When getInstance gives null, the caller
        // gets -1 with no message.
        val handler = IUserProfileHandler.getInstance(FinAppClient.finAppConfig?.userProfileHandlerClass)
            ?: return callback.onFail(-1, null)
        // finAppInfoJson is parsed into FinAppInfo so the host's handler sees which applet asks.
        handler.getUserProfileWithAppletInfo(context, gSon.fromJson(finAppInfoJson, FinAppInfo::class.java),
            object : IUserProfileHandler.UserProfileCallback {
                override fun onSuccess(jsonObject: JSONObject) = callback.onSuccess(jsonObject.toString())

                override fun onError(errMsg: String) = callback.onFail(-1, errMsg)
            })
    }

    /** Hands an applet's share (its JSON, the picture) to the host app's applet handler. */
    @Throws(RemoteException::class)
    fun shareAppMessage(shareMessage: String, sharePage: Bitmap?, callback: IpcCallback) {
        // Each of the host's three outcomes maps to one IpcCallback call. A failure carries -1 and
        // no message, and a null result gives a null payload.
        FinAppClient.appletHandler.shareAppMessage(shareMessage, sharePage, object : IAppletHandler.IAppletCallback {
            override fun onSuccess(data: JSONObject?) = callback.onSuccess(data?.toString())

            override fun onFailure() = callback.onFail(-1, null)

            override fun onCancel() = callback.onCancel()
        })
    }

    /**
     * The record methods all convert the same way. seq becomes an Int, and non-numeric text gives
     * null. gray becomes a Boolean, true only for "true" in any case, so "TRUE" is true and "yes"
     * is false. A null seq or gray stays null.
     */
    fun recordAppletLaunchEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                                organ: String?, apiUrl: String, timestamp: Long, from: Int) =
        eventRecorder.recordAppletLaunch(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            timestamp, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * Same conversion as the launch event, with the same fields in the same order.
     */
    fun recordAppletShowEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                              organ: String?, apiUrl: String, timestamp: Long, from: Int) =
        eventRecorder.recordAppletShow(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            timestamp, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * duration and the nullable path pass through unchanged after the timestamp.
     */
    fun recordAppletHideEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                              organ: String?, apiUrl: String, timestamp: Long, duration: Long, path: String?, from: Int) =
        eventRecorder.recordAppletHide(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            timestamp, duration, path, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * The arguments keep recordAppletStart's order: loadTime, eventDesc, timestamp, openType,
     * path.
     */
    fun recordAppletStartEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                               organ: String?, apiUrl: String, loadTime: Long, eventDesc: String, timestamp: Long,
                               openType: String, path: String, from: Int) =
        eventRecorder.recordAppletStart(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            loadTime, eventDesc, timestamp, openType, path, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * The failure reason goes in eventDesc, and no load time is recorded for a failed start.
     */
    fun recordAppletStartFailEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                                   organ: String?, apiUrl: String, eventDesc: String, timestamp: Long, from: Int) =
        eventRecorder.recordAppletStartFail(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            eventDesc, timestamp, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * openTime and closeTime pass through as given, after the event timestamp.
     */
    fun recordAppletCloseEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                               organ: String?, apiUrl: String, timestamp: Long, openTime: Long, closeTime: Long,
                               path: String, from: Int) =
        eventRecorder.recordAppletClose(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            timestamp, openTime, closeTime, path, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * Same fields as the launch event, recorded as a share.
     */
    fun recordAppletShareEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                               organ: String?, apiUrl: String, timestamp: Long, from: Int) =
        eventRecorder.recordAppletShare(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            timestamp, from, ReportEventStore.ReportMode.DIRECT)

    fun recordElementClickEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                                organ: String?, apiUrl: String, timestamp: Long, from: Int) =
        eventRecorder.recordElementClick(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            timestamp, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * pageId and path name the page shown.
     */
    fun recordPageShowEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                            organ: String?, apiUrl: String, pageId: String, path: String, timestamp: Long, from: Int) =
        eventRecorder.recordPageShow(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            pageId, path, timestamp, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * The hide duration follows the timestamp, as recordPageHide takes it.
     */
    fun recordPageHideEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                            organ: String?, apiUrl: String, pageId: String, path: String, timestamp: Long,
                            duration: Long, from: Int) =
        eventRecorder.recordPageHide(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            pageId, path, timestamp, duration, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * loadTime follows the timestamp, as recordPageLoad takes it.
     */
    fun recordPageLoadEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                            organ: String?, apiUrl: String, pageId: String, path: String, timestamp: Long,
                            loadTime: Long, from: Int) =
        eventRecorder.recordPageLoad(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            pageId, path, timestamp, loadTime, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * An access exception is recorded as an API error, with the failing url and its description.
     */
    fun recordAccessExceptionEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                                   organ: String?, apiUrl: String, url: String, eventDesc: String, timestamp: Long,
                                   from: Int) =
        eventRecorder.recordApiError(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            url, eventDesc, timestamp, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * payload passes through as raw text, unparsed.
     */
    fun recordApmMonitorEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                              organ: String?, apiUrl: String, eventType: String, eventName: String, timestamp: Long,
                              payload: String, from: Int) =
        eventRecorder.recordApmMonitor(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            eventType, eventName, timestamp, payload, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * customData passes through as raw text, unparsed.
     */
    fun recordCustomDataEvent(appId: String, ver: String?, seq: String?, gray: String?, framework: String?,
                              organ: String?, apiUrl: String, timestamp: Long, customData: String, from: Int) =
        eventRecorder.recordCustomData(appId, ver, seq?.toIntOrNull(), gray?.toBoolean(), framework, organ, apiUrl,
            timestamp, customData, from, ReportEventStore.ReportMode.DIRECT)

    /**
     * Runs the host app's API registered in this process ([FinAppClient.extensionApiManager]) under
     * [name] with [data] (its JSON params); its answer (the result's JSON) goes to [callback].
     */
    fun send(name: String, data: String, callback: IpcCallback) {
        // The lookup uses the exact name.
        val api = FinAppClient.extensionApiManager.registeredApis[name] ?: return callback.onFail(-1, "not supported")
        // data is parsed to a JSONObject first, so text that is not JSON throws before the API
        // runs.
        api.invoke(name, JSONObject(data), object : ICallback {
            override fun onSuccess(result: JSONObject?) = callback.onSuccess(result?.toString())
            override fun onFail() = callback.onFail(-1, null)
            // Both fail forms use -1, and the form with a result sends that result's JSON as the
            // message.
            override fun onFail(result: JSONObject?) = callback.onFail(-1, result?.toString())
            override fun onCancel() = callback.onCancel()
            // A cancel's result is dropped, so the caller learns only that the call was cancelled.
            override fun onCancel(result: JSONObject?) = callback.onCancel()
            // No Event exists for a call that arrives this way, so this gives null.
            override fun getEvent(): Event? = null
            // FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity. Starting
            // an activity from a non-Activity context without it throws.
            override fun startActivity(intent: Intent) = context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // The request code is dropped and the intent starts as in startActivity, so no
            // activity result comes back.
            override fun startActivityForResult(intent: Intent, requestCode: Int) = startActivity(intent)
        })
    }

    /** An applet start's outcome, as the caller's answer. */
    private class Answer(private val callback: IpcCallback) : FinCallback<Any?> {
        /**
         * The start's result value is discarded, and the caller gets a null success.
         */
        override fun onSuccess(result: Any?) = callback.onSuccess(null)

        override fun onError(code: Int, error: String?) = callback.onFail(code, error)

        /**
         * Progress from the start is not forwarded to the caller.
         */
        override fun onProgress(status: Int, info: String?) = Unit
    }
}
