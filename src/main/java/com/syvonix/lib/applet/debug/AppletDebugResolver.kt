/*
 * Decides whether debugging is on for an applet from the config's appletDebugMode. The enable and
 * forbidden modes answer directly; forbidden-release answers false for release applets and
 * otherwise, like every other mode, defers to the per-applet switch stored through
 * AppletDebugSetting.
 */
package com.syvonix.lib.applet.debug

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * 小程序调试解析器
 */
internal object AppletDebugResolver {

    @JvmStatic
    fun isAppletDebugEnabled(context: Context, config: FinAppConfig, info: FinAppInfo): Boolean {
        return when (config.appletDebugMode) {
            FinAppConfig.AppletDebugMode.appletDebugModeEnable -> true
            FinAppConfig.AppletDebugMode.appletDebugModeForbidden -> false
            FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease -> {
                if (info.appType == "release") {
                    false
                } else {
                    isDebugEnabledForApp(context, info.appId)
                }
            }
            else -> {
                isDebugEnabledForApp(context, info.appId)
            }
        }
    }

    /**
     * A null appId counts as disabled without reading the store.
     */
    private fun isDebugEnabledForApp(context: Context, appId: String?): Boolean {
        return if (appId != null) {
            AppletDebugSetting(context, appId).isDebugEnabled()
        } else {
            false
        }
    }

}
