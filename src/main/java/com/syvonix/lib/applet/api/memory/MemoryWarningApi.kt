/*
 * Lets the script side switch memory-pressure reports on or off and passes each trim-memory level
 * from the activity to the service JS bridge as 5, 10 or 15. An onMemoryWarning call reads its
 * enable flag and then registers or unregisters a single lazily created callback on the host
 * activity. The registered flag keeps those two calls paired. onDestroy unregisters, so the
 * callback never outlives this module.
 */
package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class MemoryWarningApi(
    private val host: Host
) : BaseApi(host.activity) {

    /**
     * Stops a repeated enable from registering the same callback twice, and a disable from
     * unregistering when nothing is registered.
     */
    private var registered = false

    private val memoryWarningCallbacks by lazy {
        MemoryWarningCallbacks()
    }

    private fun registerCallbacks() {
        if (!registered) {
            host.activity.registerComponentCallbacks(memoryWarningCallbacks)
            registered = true
        }
    }

    private fun unregisterCallbacks() {
        if (registered) {
            host.activity.unregisterComponentCallbacks(memoryWarningCallbacks)
            registered = false
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "event: $event   param: $param ")
        when (event) {
            API_ON -> {
                // optBoolean yields false when enable is missing or is not a boolean, so such a
                // call unregisters.
                if (param.optBoolean("enable")) {
                    registerCallbacks()
                } else {
                    unregisterCallbacks()
                }
                // Success is reported for both enable and disable, while any other event name gets
                // no callback at all.
                callback.onSuccess(null)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterCallbacks()
    }

    override fun apis(): Array<String> {
        return arrayOf(API_ON)
    }

    inner class MemoryWarningCallbacks : ComponentCallbacks2Adapter() {
        override fun onTrimMemory(level: Int) {
            FLog.d(TAG, "onTrimMemory: $level")
            var newLevel = level
            when {
                // With the platform constants (RUNNING_MODERATE 5, RUNNING_LOW 10), levels up to 5
                // give 5 and 6 to 10 give 10. Anything higher, such as UI_HIDDEN 20 or COMPLETE
                // 80, gives 15.
                level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> newLevel = 5
                level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> newLevel = 10
                else -> newLevel = 15
            }
            val param = JSONObject()
            param.put("level", newLevel)
            host.sendToServiceJSBridge("onMemoryWarningCallback", param.toString(), 0)
        }
    }

    companion object {
        private const val TAG = "MemoryWarningModule"

        private const val API_ON = "onMemoryWarning"

    }

}
