/*
 * Decides whether the Tencent X5 engine may back a web view. Both disable flags must be null or
 * false, the TBS SDK classes must load, and the installed TBS version must be positive.
 */
package com.syvonix.lib.applet.webview

import android.content.Context

import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.sdk.QbSdk

object TbsChecker {
    /**
     * Null flags count as not disabled. For example, no flags set, SDK present and version 0 gives
     * false and logs the zero version.
     */
    fun canUseTbsWithX5(context: Context, configDisableTbs: Boolean?, infoDisableTbs: Boolean?): Boolean {
        if (configDisableTbs == true) {
            return false
        }
        if (infoDisableTbs == true) {
            return false
        }
        if (!isTbsSdkAvailable()) {
            return false
        }
        val tbsVersion = QbSdk.getTbsVersion(context)
        val result = tbsVersion > 0
        if (!result) {
            FLog.d("TbsChecker", "canUseTbsWithX5:$result tbsVersion:$tbsVersion")
        }
        return result
    }

    fun isTbsSdkAvailable(): Boolean {
        return try {
            Class.forName("com.tencent.smtt.sdk.WebView") != null
        } catch (e: Exception) {
            false
        }
    }
}
