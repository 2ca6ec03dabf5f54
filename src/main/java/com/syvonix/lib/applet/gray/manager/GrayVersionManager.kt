/*
 * Builds the gray version configs for a type. Shared key-value params, filled by putDeviceInfo and
 * a network type refreshed on each call, become configs, and the host's own configs are appended.
 * Device keys appear only after putDeviceInfo has run once.
 */
package com.syvonix.lib.applet.gray.manager

import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.utils.ReflectUtils

internal object GrayVersionManager {

    private val params = mutableMapOf<String, Any>()

    private fun putNetType() {
        NetworkUtils.getNetworkType(FinAppClient.application!!)?.let {
            // An unknown network type leaves any earlier netType value in place.
            if (it != "unknown") {
                params["netType"] = it
            }
        }
    }

    fun getGrayVersionConfigs(type: String): List<GrayAppletVersionConfig> {
        putNetType()
        val commonConfigs = params.map {
            GrayAppletVersionConfig(it.key, it.value)
        }.toMutableList()

        val finAppConfigs = FinAppClient.grayVersionHandler.let {
            // Uses grayVersionHandler only when it is set and ReflectUtils judges it compatible;
            // otherwise it asks appletHandler, and a null list becomes empty.
            val compatible = ReflectUtils.canCompatibleWithOldVersion(it, "getGrayAppletVersionConfigs")
            if (it == null || !compatible) {
                FinAppClient.appletHandler
                    .getGrayAppletVersionConfigs(type)
            } else {
                it.getGrayAppletVersionConfigs(type)
            } ?: listOf()
        }
        commonConfigs.addAll(finAppConfigs)
        FLog.d("GrayVersionManager", "grayAppletVersionConfigs : $commonConfigs")
        return commonConfigs
    }

    fun putDeviceInfo() {
        params["phoneModels"] = Build.MODEL
        params["aSysVer"] = Build.VERSION.RELEASE
        params["aRunTimeVer"] = "2.50.1"
        putNetType()
    }

}
