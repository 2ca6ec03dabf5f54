/*
 * Exposes two vibration commands to the applet bridge: invoke routes "vibrateShort" and
 * "vibrateLong" to private handlers. Each handler checks the VIBRATE permission, vibrates for a
 * fixed time and then reports success. The Vibrator is looked up lazily once and shared by both
 * handlers. On API 26 and above they use a one-shot VibrationEffect; below that they use the older
 * duration-only call.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

class VibrateApi(val activity: Activity) : BaseApi(activity) {

    /**
     * A failed lookup is logged and leaves null, so later calls skip vibrating through ?. and
     * still report success.
     */
    private val vibrator: Vibrator? by lazy {
        try {
            activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    @SuppressLint("MissingPermission")
    private fun vibrateLong(param: JSONObject, callback: ICallback) {
        val permission = Manifest.permission.VIBRATE
        // Without the permission the handler stops here after reporting unauthorized with the
        // permission name, so there is no vibration and no onSuccess.
        if (!context.isPermissionGranted(permission)) {
            callback.unauthorized("vibrateLong", arrayOf(permission))
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(400)
        }
        callback.onSuccess(null)
    }

    @SuppressLint("MissingPermission")
    private fun vibrateShort(param: JSONObject, callback: ICallback) {
        val permission = Manifest.permission.VIBRATE
        if (context.isPermissionGranted(permission).not()) {
            callback.unauthorized("vibrateShort", arrayOf(permission))
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val type = param.optString("type")
            FLog.d("InnerApi", "vibrateShort $type")
            // createOneShot takes an amplitude from 1 to 255 or DEFAULT_AMPLITUDE; 255 is the
            // maximum, and 170 and 85 are about two thirds and one third of it.
            val amplitude = when (type) {
                "heavy" -> 255
                "medium" -> 170
                "light" -> 85
                else -> VibrationEffect.DEFAULT_AMPLITUDE  // 如果未设置这里使用默认值
            }

            vibrator?.vibrate(VibrationEffect.createOneShot(150, amplitude))
        } else {
            // Before API 26 there is no amplitude, so "type" has no effect and only the 150 ms
            // duration applies.
            vibrator?.vibrate(150)
        }
        callback.onSuccess(null)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "vibrateShort",
            "vibrateLong"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An event that matches neither branch does nothing, and the callback is never called.
        when (event) {
            "vibrateShort" -> {
                vibrateShort(param, callback)
            }
            "vibrateLong" -> {
                vibrateLong(param, callback)
            }
        }
    }
}
