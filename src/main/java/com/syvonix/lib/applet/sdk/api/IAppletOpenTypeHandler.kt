package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle
import org.json.JSONObject

/**
 * The host's answers to the applets' open-type buttons: contact, feedback, launching an app, the
 * phone number, the avatar, and sharing the applet.
 */
interface IAppletOpenTypeHandler {
    fun contact(json: JSONObject): Boolean
    fun feedback(bundle: Bundle): Boolean
    fun launchApp(appId: String?): Boolean
    fun getPhoneNumber(iAppletCallback: IAppletHandler.IAppletCallback)
    fun chooseAvatar(iAppletCallback: IAppletHandler.IAppletCallback)
    fun shareAppMessage(shareMessage: String, sharePage: Bitmap?, iAppletCallback: IAppletHandler.IAppletCallback)
}
