/*
 * Turns the JSON string sent from the page into an XComponentParams, adding the applet info and
 * page path given by the caller. Missing fields fall back to defaults rather than failing, so null
 * is returned only when the string itself is not valid JSON.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import androidx.annotation.Keep
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * @suppress 内部API
 */
@Keep
data class XComponentParams(
    val style: XStyle,
    val xComponentId: String,
    val tag: String,
    val id: String,
    val data: JSONObject,
    val appInfo: FinAppInfo,
    val pagePath: String
) {
    companion object {
        fun fromJson(raw: String, appInfo: FinAppInfo, pagePath: String): XComponentParams? {
            return try {
                val jsonParam = JSONObject(raw)
                // optString returns "" for absent keys, so missing ids never throw.
                val xComId = jsonParam.optString("xComponentId")
                val tag = jsonParam.optString("tag")
                val id = jsonParam.optString("id")
                // A missing or non-object data value becomes an empty object.
                val data = jsonParam.optJSONObject("data") ?: JSONObject()
                // A missing style gives 0x0. A style object without width or height gives NaN for
                // that side, because optDouble returns NaN when a key is absent.
                val style = jsonParam.optJSONObject("style")?.let {
                    XStyle(
                        width = it.optDouble("width").toFloat(),
                        height = it.optDouble("height").toFloat()
                    )
                } ?: XStyle(0f, 0f)

                XComponentParams(
                    style = style,
                    xComponentId = xComId,
                    tag = tag,
                    id = id,
                    data = data,
                    appInfo = appInfo,
                    pagePath =  pagePath
                )
            } catch (t: Exception) {
                FLog.e("fromJson", "json exception", t)
                null
            }
        }
    }


}
