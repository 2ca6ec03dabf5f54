package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import org.json.JSONObject

/**
 * The host app's handler of applet requests; [IAppletCallback] answers one of them.
 */
interface IAppletHandler {
    /** Key/values the store's gray release rules read for the applet; null for none. */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null

    /** Shares the applet (its share message as JSON, the page's picture); unhandled, it is cancelled. */
    fun shareAppMessage(shareMessage: String, sharePage: Bitmap?, iAppletCallback: IAppletCallback) {
        iAppletCallback.onCancel()
    }

    interface IAppletCallback {
        fun onSuccess(data: JSONObject?)
        fun onFailure()
        fun onCancel()
    }
}
