package com.syvonix.lib.applet.ipc

import android.content.Context
import android.graphics.Bitmap
import android.os.RemoteException
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

/**
 * The main process's side of the applet processes' calls (`Host.invokeAidlServerApi`). Applets
 * run in the main process here, so the calls reach the SDK's main-process objects directly: the
 * applet starts and closes go to [FinAppClient.appletApiManager], the user profile to the host
 * app's [IUserProfileHandler], a share to its [IAppletHandler].
 */
class ApiMessage(private val context: Context) {

    /** Closes the applet [appId] went back from, which uncovers the applet [fromAppId] that opened it. */
    fun navigateBackApp(appId: String, extraJson: String, fromAppId: String) {
        FinAppClient.appletApiManager.finishRunningApplet(appId)
    }

    /** Opens the applet of [info] (a FinAppInfo's JSON), as the calling applet named it. */
    fun navigateToApp(appId: String, info: String, keepAlive: Boolean, preload: Boolean, forceUpdate: Boolean) {
        val appInfo = gSon.fromJson(info, FinAppInfo::class.java)
        FinAppClient.appletApiManager.startApplet(context, appInfo.finStoreConfig?.apiServer, appId,
            appInfo.sequence.takeIf { it > 0 }, appInfo.startParams, null)
    }

    fun navigateToApp(
        requestType: String?, appId: String, startParams: String, extraData: Map<String, Any?>?,
        keepAlive: Boolean, preload: Boolean, forceUpdate: Boolean, callback: IpcCallback
    ) = navigateToApp(requestType, null, appId, startParams, null, extraData, keepAlive, preload, forceUpdate, callback)

    /** Opens the applet [appId] of the store at [apiServer] (the first store when none), opened by [fromAppId]. */
    fun navigateToApp(
        requestType: String?, apiServer: String?, appId: String, startParams: String, fromAppId: String?,
        extraData: Map<String, Any?>?, keepAlive: Boolean, preload: Boolean, forceUpdate: Boolean, callback: IpcCallback
    ) {
        val params = gSon.fromJson(startParams, FinAppInfo.StartParams::class.java)
        FinAppClient.appletApiManager.startApplet(context, apiServer, appId, null, params, Answer(callback), fromAppId)
    }

    fun navigateToAppByQrCode(qrCode: String, keepAlive: Boolean, preload: Boolean) {
        FinAppClient.appletApiManager.startAppletByQrcode(context, qrCode, null)
    }

    fun finishRunningApplet(appId: String) {
        FinAppClient.appletApiManager.finishRunningApplet(appId)
    }

    /** An applet's load outcome: a failure reaches the SDK's manager (its start callback, the lifecycle observer). */
    fun onAppletLoadResult(success: Boolean, appId: String?, code: Int, msg: String?) {
        if (!success) FinAppClient.appletApiManager.onAppletLoadFail(appId.orEmpty(), code, msg)
    }

    /** The user's profile from the host app's handler; it fails when the host app gives none. */
    fun getUserProfile(appId: String, finAppInfoJson: String, callback: IpcCallback) {
        val handler = IUserProfileHandler.getInstance(FinAppClient.finAppConfig?.userProfileHandlerClass)
            ?: return callback.onFail(-1, null)
        handler.getUserProfileWithAppletInfo(context, gSon.fromJson(finAppInfoJson, FinAppInfo::class.java),
            object : IUserProfileHandler.UserProfileCallback {
                override fun onSuccess(jsonObject: JSONObject) = callback.onSuccess(jsonObject.toString())

                override fun onError(errMsg: String) = callback.onFail(-1, errMsg)
            })
    }

    /** Hands an applet's share (its JSON, the picture) to the host app's applet handler. */
    @Throws(RemoteException::class)
    fun shareAppMessage(shareMessage: String, sharePage: Bitmap?, callback: IpcCallback) {
        FinAppClient.appletHandler.shareAppMessage(shareMessage, sharePage, object : IAppletHandler.IAppletCallback {
            override fun onSuccess(data: JSONObject?) = callback.onSuccess(data?.toString())

            override fun onFailure() = callback.onFail(-1, null)

            override fun onCancel() = callback.onCancel()
        })
    }

    /** An applet start's outcome, as the caller's answer. */
    private class Answer(private val callback: IpcCallback) : FinCallback<Any?> {
        override fun onSuccess(result: Any?) = callback.onSuccess(null)

        override fun onError(code: Int, error: String?) = callback.onFail(code, error)

        override fun onProgress(status: Int, info: String?) = Unit
    }
}
