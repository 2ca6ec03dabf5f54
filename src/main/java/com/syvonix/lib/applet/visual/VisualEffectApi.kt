/*
 * Implements the applet call setVisualEffectOnCapture, which lets an applet block or allow screen
 * capture of its host activity. It accepts visualEffect "none" or "hidden" and checks that the
 * host's configuration permits the change. It then clears or sets FLAG_SECURE on the activity
 * window and reports success.
 */
package com.syvonix.lib.applet.visual

import android.app.Activity
import android.view.WindowManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppConfigPriority
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class VisualEffectApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis(): Array<String> {
        return arrayOf("setVisualEffectOnCapture")
    }

    /**
     * Names other than the one listed in apis() are ignored without calling callback.
     */
    override fun invoke(api: String, param: JSONObject, callback: ICallback) {
        when (api) {
            "setVisualEffectOnCapture" -> setVisualEffect(api, param, callback)
        }
    }

    private fun setVisualEffect(api: String, param: JSONObject, callback: ICallback) {
        // A missing key gives an empty string, which fails the check below.
        val visualEffect = param.optString("visualEffect")
        if (visualEffect != "none" && visualEffect != "hidden") {
            callback.onFail(apiFail(api, "invalid request data"))
            return
        }

        // The change is allowed when screenShotPriority is APPLET_FILE or
        // appConfig.enableScreenShot is true.
        if (host.finAppConfig.screenShotPriority != FinAppConfigPriority.APPLET_FILE &&
            !host.appConfig.enableScreenShot
        ) {
            callback.onFail(apiFail(api, "invalid request"))
            return
        }

        // context comes from BaseApi, built with host.activity; if it is not an Activity, no
        // callback is made.
        val activity = context as? Activity
        if (activity != null) {
            when (visualEffect) {
                "none" -> {
                    // Without FLAG_SECURE the window can again appear in screenshots and
                    // recordings.
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    callback.onSuccess(apiOk(api))
                }
                "hidden" -> {
                    // FLAG_SECURE keeps the window out of screenshots and screen recordings.
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    callback.onSuccess(apiOk(api))
                }
            }
        }
    }

    companion object

}
