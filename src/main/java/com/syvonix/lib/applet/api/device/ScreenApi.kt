/*
 * Serves applet requests for window brightness, the keep-screen-on flag and screenshot
 * notifications on the host activity. Brightness is read and written through the window's layout
 * attributes on a 0 to 1 scale. When the window has no override of its own, the reading falls back
 * to the system setting divided by a maximum from getSystemBrightnessMax. Screenshot listening
 * first passes the applet scope check and a runtime media permission. It then installs a listener
 * on a shared ScreenShotListenManager that forwards each shot to the service bridge, and onDestroy
 * stops it.
 */
package com.syvonix.lib.applet.api.device

import android.content.res.Resources
import android.os.Build
import android.os.PowerManager
import android.view.Window
import android.view.WindowManager

import androidx.fragment.app.FragmentActivity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.common.ScreenShotListenManager
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

import kotlin.math.max

/**
 * Function: 屏幕接口（亮度、常亮、截屏监听）
 */
internal class ScreenApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val USER_CAPTURE_SCREEN = "onUserCaptureScreen"
        private const val MODULE = "ScreenModule"
        private val apis = arrayOf(
            "setScreenBrightness",
            "getScreenBrightness",
            "setKeepScreenOn",
            "enableUserCaptureScreenListener"
        )
    }

    private val activity: FragmentActivity = host.activity

    /**
     * Resolved on first use, with the application context rather than the activity.
     */
    private val screenShotListenManager: ScreenShotListenManager by lazy {
        ScreenShotListenManager.getInstance(activity.applicationContext)
    }

    override fun apis(): Array<String> {
        return apis
    }

    override fun invoke(apiName: String, params: JSONObject, callback: ICallback) {
        when (apiName) {
            "setScreenBrightness" -> setScreenBrightness(params, callback)
            "getScreenBrightness" -> getScreenBrightness(callback)
            "setKeepScreenOn" -> setKeepScreenOn(params, callback)
            "enableUserCaptureScreenListener" -> enableUserCaptureScreenListener(apiName, params, callback)
        }
    }

    /**
     * Tries three sources in order and returns the first one found: the PowerManager BRIGHTNESS_ON
     * field read by reflection, then the framework integer resource
     * config_screenBrightnessSettingMaximum, then 255.
     */
    private fun getSystemBrightnessMax(): Int {
        try {
            val powerClass = PowerManager::class.java
            val brightness = powerClass.getDeclaredField("BRIGHTNESS_ON")
            return brightness.get(null) as Int
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        }

        // 部分手机找不到，尝试去系统配置中寻找
        try {
            val res = Resources.getSystem()
            // getIdentifier returns 0 when no such resource exists, so a zero id skips ahead to
            // the default.
            res.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android").takeIf {
                it != 0
            }?.let {
                return res.getInteger(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 255
    }

    private fun getScreenBrightness(callback: ICallback) {
        val window: Window = activity.window

        val attributes = window.attributes ?: run {
            callback.onFail()
            return
        }

        // range is 0 - 1.0
        var value = attributes.screenBrightness
        // The window has no override of its own, so the system brightness setting is converted to
        // the same 0 to 1 scale.
        if (value == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            try {

                // The divisor is never below 255. With a setting of 128 and a reported maximum of
                // 255, the result is 128 / 255 ≈ 0.50; a reported maximum of 100 still divides by
                // 255.
                val valueMax = max(getSystemBrightnessMax(), 255)
                val valueCur = android.provider.Settings.System.getFloat(activity.contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS)
                value = valueCur / valueMax
            } catch (e: Exception) {
                e.printStackTrace()

                // Reading the setting can throw, for example Settings.SettingNotFoundException;
                // the call then fails instead of returning the no-override marker.
                callback.onFail()
                return
            }
        }

        val obj = JSONObject()
        obj.put("value", value)
        callback.onSuccess(obj)
    }

    private fun setScreenBrightness(params: JSONObject, callback: ICallback) {
        if (params.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val window = activity.window ?: run {
            callback.onFail()
            return
        }

        var value = params.optDouble("value", -1.0)
        // Values are clamped to 0..1, so -0.5 becomes 0 and 1.7 becomes 1. The exception is -1.0,
        // which is also what a missing "value" yields; it is kept as is. Since -1 equals the
        // window's BRIGHTNESS_OVERRIDE_NONE, it hands brightness back to the system.
        if (value < 0 && value != -1.0) {
            value = 0.0
        } else if (value > 1) {
            value = 1.0
        }

        // range is 0 - 1.0
        val attributes = window.attributes
        attributes?.let {
            attributes.screenBrightness = value.toFloat()
        }
        // The layout params must be set back on the window for the change to take effect.
        window.attributes = attributes

        callback.onSuccess(null)
    }

    private fun setKeepScreenOn(params: JSONObject, callback: ICallback) {
        if (params.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val window = activity.window ?: run {
            callback.onFail()
            return
        }

        // A missing "keepScreenOn" key reads as false and clears the flag.
        if (params.optBoolean("keepScreenOn")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        callback.onSuccess(null)
    }

    private fun enableUserCaptureScreenListener(apiName: String, params: JSONObject, callback: ICallback) {
        if (params.optBoolean("enable")) {
            FLog.i(MODULE, "start to listen screen shot")
            requestScreenShotAuth(apiName, callback)
        } else {
            FLog.i(MODULE, "stop to listen screen shot")
            stopScreenShotListener(callback)
        }
    }

    private fun requestScreenShotAuth(apiName: String, callback: ICallback) {
        // Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES for image access; earlier versions
        // use READ_EXTERNAL_STORAGE.
        val scope = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.READ_MEDIA_IMAGES
        } else {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        }
        val appletScopeManager = AppletScopeManager(activity, host.appId)
        // The applet scope step runs first, and the system permission is requested only if it
        // passes. Each outcome, granted or not, is passed back through authResultCallback before
        // the applet's callback is answered.
        appletScopeManager.preRequestAuth(arrayOf(scope)) { authResult ->
            if (authResult) {
                activity.askForPermissions(scope)
                    .onGranted {
                        FLog.i(MODULE, "listen screen shot, granted permission")
                        appletScopeManager.authResultCallback(scope, true)
                        startScreenShotListener()
                        callback.onSuccess(null)
                    }
                    .onDenied {
                        FLog.i(MODULE, "listen screen shot, denied permission")
                        appletScopeManager.authResultCallback(scope, false)
                        unauthorized(callback, apiName, it)
                    }
                    .onDisallowByApplet {
                        FLog.i(MODULE, "listen screen shot, disable request permission")
                        appletScopeManager.authResultCallback(scope, false)
                        disableAuthorized(callback, apiName)
                    }
                    .go()
            } else {
                appletScopeManager.authResultCallback(scope, false)
                callback.onFail()
            }
        }
    }

    private fun startScreenShotListener() {
        // Any earlier listen is stopped before the new listener is set and listening restarts.
        stopScreenShotListener(null)
        screenShotListenManager.run {
            setListener(object : ScreenShotListenManager.ScreenShotListener {
                override fun onShot(path: String) {
                    FLog.i(MODULE, "onShot")
                    // The event carries an empty JSON object; the screenshot path is not
                    // forwarded.
                    host.sendToServiceJSBridge(USER_CAPTURE_SCREEN, "{}", 0)
                }
            })
            startListen()
        }
    }

    private fun stopScreenShotListener(callback: ICallback?) {
        screenShotListenManager.stopListen()
        // Internal callers pass null, so only the applet's disable request gets a reply.
        callback?.onSuccess(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopScreenShotListener(null)
    }

}
