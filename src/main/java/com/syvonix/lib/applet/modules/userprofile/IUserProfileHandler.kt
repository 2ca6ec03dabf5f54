/*
 * Declares a pluggable source of user profile data for an applet, which answers asynchronously
 * through UserProfileCallback. It also provides a reflective factory that builds an implementation
 * from a class name.
 */
package com.syvonix.lib.applet.modules.userprofile

import android.content.Context

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

interface IUserProfileHandler {
    fun getUserProfileWithAppletInfo(
        context: Context,
        appInfo: FinAppInfo,
        callback: UserProfileCallback
    )

    interface UserProfileCallback {
        fun onSuccess(jsonObject: JSONObject)
        fun onError(errMsg: String)
    }

    companion object {
        private const val TAG = "IUserProfileHandler"

        /**
         * Returns null for a null or empty name. It also logs and returns null when the class
         * can't be loaded, lacks a public no-arg constructor, or doesn't implement this interface.
         */
        fun getInstance(impClassName: String?): IUserProfileHandler? {
            try {
                if (impClassName.isNullOrEmpty()) {
                    return null
                }
                return Class.forName(impClassName).newInstance() as IUserProfileHandler
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "create IUserProfileHandler fail", e)
            }
            return null
        }
    }
}
