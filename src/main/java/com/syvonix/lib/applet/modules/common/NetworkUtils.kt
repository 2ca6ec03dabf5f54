package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import org.json.JSONObject

/**
 * The device's network, as the SDK reports it.
 */
object NetworkUtils {
    /** "wifi", "mobile", "ethernet" or "none" for the active network. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = manager?.activeNetworkInfo
        if (info == null || !info.isConnected) return "none"
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            else -> "mobile"
        }
    }

    /** The network as the applet's JS reads it: {"isConnected", "networkType"}. */
    @JvmStatic
    fun getNetworkStatus(networkType: String): JSONObject =
        JSONObject().put("isConnected", networkType != "none").put("networkType", networkType)

    /** True when a network is connected. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = getNetworkType(context) != "none"

    /** True when the connected network is Wi-Fi. */
    @JvmStatic
    fun isWifi(context: Context): Boolean = getNetworkType(context) == "wifi"
}
