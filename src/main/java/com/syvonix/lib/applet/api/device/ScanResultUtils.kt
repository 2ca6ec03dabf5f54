package com.syvonix.lib.applet.api.device

import android.graphics.RectF
import org.json.JSONObject

/**
 * A scanned code as the applet's JS gets it: its text, its format, its character set when known,
 * and where it was found in the frame.
 */
object ScanResultUtils {

    fun build(result: String?, scanType: String?, charSet: String?, rect: RectF?): JSONObject {
        val json = JSONObject()
        json.put("result", result)
        json.put("scanType", scanType)
        charSet?.let { json.put("charSet", it) }
        rect?.let {
            json.put("rect", JSONObject().put("left", it.left.toDouble()).put("top", it.top.toDouble())
                .put("right", it.right.toDouble()).put("bottom", it.bottom.toDouble()))
        }
        return json
    }
}
