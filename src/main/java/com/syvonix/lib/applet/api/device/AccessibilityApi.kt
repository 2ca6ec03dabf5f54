/*
 * Answers checkIsOpenAccessibility with an open flag that is true only when accessibility and
 * touch exploration are both on and at least one enabled service gives spoken feedback.
 */
package com.syvonix.lib.applet.api.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AccessibilityApi(context: Context) : BaseApi(context) {

    companion object {
        const val GET_ACCESSIBILITY = "checkIsOpenAccessibility"
    }

    override fun apis(): Array<String> {

        return arrayOf(GET_ACCESSIBILITY)
    }

    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        when (event) {
            GET_ACCESSIBILITY -> queryAccessibility(callback)
        }
    }

    private fun queryAccessibility(callback: ICallback) {
        val manager = context
            .getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager

        // A missing AccessibilityManager counts as off, so the reply is open false rather than a
        // failure.
        val isEnabled = manager?.isEnabled ?: false
        val isTouchExplorationEnabled = manager?.isTouchExplorationEnabled ?: false
        var enabled = false
        if (isEnabled && isTouchExplorationEnabled) {
            // This list is only asked for when both switches are on, and a null or empty list
            // still leaves open false.
            val service = manager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
            enabled = service != null && !service.isEmpty()
        }
        val data = JSONObject().put("open", enabled)
        FLog.d("InnerApi", "checkIsOpenAccessibility res : $data")
        callback.onSuccess(data)
    }
}
