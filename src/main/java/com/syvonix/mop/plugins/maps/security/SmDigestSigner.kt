/*
 * Builds a comma-joined string from a header, the keys of a JSON body and numeric codes, then
 * digests it with the SDK core service's messageDigestBySM.
 */
package com.syvonix.mop.plugins.maps.security

import com.syvonix.obvinex.sdkcore.manager.ObviNexSDKCoreManager
import org.json.JSONObject

internal object SmDigestSigner {

    /**
     * Built once, on the first digest.
     */
    private val service by lazy {
        ObviNexSDKCoreManager.Builder().build()
    }

    // Joins the header, the JSON body's keys and the codes with commas and digests the result
    fun signParams(header: String, body: String?, headerCodes: IntArray?): String {
        // Example: header "h", body {"a":1,"b":2} and codes [7] give "h,a,b,7". Values are left
        // out, and key order follows the JSONObject iteration.
        val str = StringBuilder()
        str.append(header)
        body?.let {
            val json = JSONObject(it)
            val keys = json.keys()
            while (keys.hasNext()) {
                str.append(",").append(keys.next())
            }
        }
        // toShort wraps codes outside the short range. For example, 70000 is appended as 4464.
        headerCodes?.forEach { code ->
            str.append(",").append(code.toShort())
        }
        return digest(str.toString())
    }

    private fun digest(message: String): String {
        return service.messageDigestBySM(message)
    }

    /**
     * Wraps a single code in a one-element array for signParams.
     */
    fun signParam(header: String, body: String?, code: Int): String {
        return signParams(header, body, intArrayOf(code))
    }
}
