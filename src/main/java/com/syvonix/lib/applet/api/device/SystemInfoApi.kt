/*
 * Exposes system and app information to applets, delegating the data gathering to a lazily built
 * SystemInfoHandler. Most names are answered synchronously by the two-argument invoke. It returns
 * the handler's result as a JSON string tagged with errMsg "<name>:ok", or null when an exception
 * is thrown. Four names, which open settings screens or reply through a callback, go through the
 * callback invoke instead. Both dispatchers share the single list returned by apis().
 */
package com.syvonix.lib.applet.api.device

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

/**
 * Function: 系统能力
 */
internal class SystemInfoApi(host: Host) : SyncApi(host.activity) {

    private val systemInfoHandler: SystemInfoHandler by lazy {
        SystemInfoHandler(host)
    }

    companion object {
        private val syncApis = arrayOf(
            "getSystemInfo",
            "getSystemInfoSync",
            "getSystemSetting",
            "getDeviceInfo",
            "getAppBaseInfo",
            "getRendererUserAgent",
            "getWindowInfo",
            "openAppAuthorizeSetting",
            "openSystemBluetoothSetting",
            "getAppAuthorizeSetting"
        )

    }

    override fun apis(): Array<String> {
        return syncApis
    }

    override fun invoke(apiName: String, params: JSONObject): String? {
        // Names handled only by the callback overload fall through to else and return null here.
        return when (apiName) {
            "getSystemInfoSync" -> getSystemInfoSync()
            "getAppBaseInfo" -> getAppBaseInfo()
            "getSystemSetting" -> getSystemSetting()
            "getDeviceInfo" -> getDeviceInfo()
            "getWindowInfo" -> getWindowInfo()
            "getAppAuthorizeSetting" -> getAppAuthorizeSetting()
            else -> null
        }
    }

    override fun invoke(apiName: String, params: JSONObject, callback: ICallback) {
        when (apiName) {
            "openSystemBluetoothSetting" -> openSystemBluetoothSetting(callback)
            "getSystemInfo" -> getSystemInfo(callback)
            "openAppAuthorizeSetting" -> openAppAuthorizeSetting(callback)
            "getRendererUserAgent" -> getRendererUserAgent(callback)
        }
    }

    private fun getAppBaseInfo(): String? {
        return try {
            // errMsg is added to the handler's object before it is serialised, giving for example
            // {..., "errMsg":"getAppBaseInfo:ok"}.
            systemInfoHandler.getAppBaseInfo()?.put("errMsg", "getAppBaseInfo:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getSystemInfoSync(): String? {
        return try {
            systemInfoHandler.getSystemInfo()?.put("errMsg", "getSystemInfoSync:ok")?.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getDeviceInfo(): String? {
        return try {
            systemInfoHandler.getDeviceInfo()?.put("errMsg", "getDeviceInfo:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getSystemSetting(): String? {
        return try {
            systemInfoHandler.getSystemSetting()?.put("errMsg", "getSystemSetting:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getSystemInfo(callback: ICallback) {
        // The asynchronous variant sends the object without an errMsg entry, and a null result is
        // reported through cancelAsFail.
        val map = systemInfoHandler.getSystemInfo() ?: run {
            cancelAsFail(callback)
            return
        }
        callback.onSuccess(map)
    }

    private fun getAppAuthorizeSetting(): String? {
        return try {
            systemInfoHandler.getAppAuthorizeSetting()?.put("errMsg", "getAppAuthorizeSetting:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getRendererUserAgent(callback: ICallback) {
        // A null user agent takes the run branch and fails the call.
        systemInfoHandler.getRendererUserAgent()?.also {
            callback.onSuccess(it)
        } ?: run {
            callback.onFail()
        }
    }

    private fun getWindowInfo(): String? {
        return try {
            systemInfoHandler.getWindowInfo()?.put("errMsg", "getWindowInfo:ok").toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun openSystemBluetoothSetting(callback: ICallback) {
        // Success is reported as soon as the start is requested, without waiting for the user to
        // leave the settings screen.
        callback.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        callback.onSuccess(null)
    }

    private fun openAppAuthorizeSetting(callback: ICallback) {
        try {
            // The intent targets this host app's own details page by its package name, and
            // NEW_TASK starts it in a task of its own.
            callback.startActivity(Intent().apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", context.packageName, null)
            })
        } catch (e: Exception) {
            // If starting the activity throws, for example because nothing handles the intent, the
            // call fails and onSuccess is skipped.
            callback.onFail()
            return
        }
        callback.onSuccess(null)
    }

}
