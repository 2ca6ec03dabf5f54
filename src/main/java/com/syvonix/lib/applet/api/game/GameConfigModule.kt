/*
 * Reports device rotation changes to the game as onDeviceOrientationChange events and lets the
 * game request an orientation through setDeviceOrientation. Two sources watch rotation, and both
 * run only when isGame is true. An ActivityHooker configuration listener stays registered from
 * onCreate to onDestroy. An OrientationEventListener is enabled only between onResume and onPause.
 * Both compare against the shared rotation field and update it after notifying, so whichever sees
 * a new display rotation first sends the event and the other then finds no change.
 */
package com.syvonix.lib.applet.api.game

import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import com.syvonix.lib.applet.a.ActivityHooker
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.JsApi
import com.syvonix.lib.applet.interfaces.api.JsonJsApi
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class GameConfigModule(activity: FinAppHomeActivity) : GameModuleBase(activity) {

    private val hooker by lazy {
        ActivityHooker.obtain(activity)
    }

    private val hookerCallback by lazy {
        object : ActivityHooker.ConfigurationListener {
            /**
             * Tracks configuration orientation separately, so display rotation is re-read only
             * when the configuration's portrait/landscape value actually flips.
             */
            private var lastOrientation = activity.resources.configuration.orientation
            override fun onConfigurationChanged(newConfig: Configuration) {
                if (newConfig.orientation != lastOrientation) {
                    activity.windowManager.defaultDisplay.rotation.also { r ->
                        if (r != rotation) {
                            notifyOrientation(r)
                            rotation = r
                        }
                    }
                    lastOrientation = newConfig.orientation
                }
            }
        }
    }

    /**
     * The last display rotation seen, first taken at construction; events go out only when the
     * current rotation differs from it.
     */
    private var rotation: Int = activity.windowManager.defaultDisplay.rotation
    private val orientationEventListener by lazy {
        object : OrientationEventListener(activity) {
            override fun onOrientationChanged(orientation: Int) {
                // The sensor reports raw angles often; comparing display rotation means only an
                // actual screen rotation leads to an event.
                if (orientation != ORIENTATION_UNKNOWN) {
                    activity.windowManager.defaultDisplay.rotation.also { r ->
                        if (r != rotation) {
                            notifyOrientation(r)
                            rotation = r
                        }
                    }
                }
            }
        }
    }

    private val supportedActions: Map<String, JsApi> by lazy {
        mapOf(
            "setDeviceOrientation" to object : JsonJsApi() {
                override fun invokeAsync(event: String, param: JSONObject, callback: ICallback) {
                    try {
                        // Success is reported only when GameController calls this block; synchronous
                        // exceptions become onFail.
                        gameManager.setDeviceOrientation(param.optString("value")) {
                            callback.onSuccess(apiOk(event))
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        callback.onFail(apiFail(event, t))
                    }
                }
            },
        )
    }

    override fun getHandlers(): Map<String, JsApi> {
        return supportedActions
    }

    override fun onCreate() {
        super.onCreate()
        if (isGame) {
            hooker.addListener(hookerCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isGame) {
            hooker.removeListener(hookerCallback)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isGame) {
            // Stops sensor callbacks while paused, while the hooker listener stays registered
            // until onDestroy.
            orientationEventListener.disable()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isGame) {
            orientationEventListener.enable()
        }
    }

    private fun notifyOrientation(me: Int) {
        val orientation = when (me) {
            Surface.ROTATION_0 -> "portrait"
            Surface.ROTATION_90 -> "landscape"
            // Nothing is sent for upside-down, yet the caller still stores ROTATION_180 in
            // rotation, so a later return to ROTATION_0 does send "portrait".
            Surface.ROTATION_180 -> return
            Surface.ROTATION_270 -> "landscapeReverse"
            else -> return
        }
        gameManager.sendEvent("onDeviceOrientationChange", JSONObject().put("value", orientation).toString())
    }
}
