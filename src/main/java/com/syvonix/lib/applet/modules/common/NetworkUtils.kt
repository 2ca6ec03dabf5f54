package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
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

    /** True when a network is connected but the system has not found it reaching the internet (not validated). */
    @JvmStatic
    fun isWeakNetwork(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** The weak-network change as the applet's JS reads it: {"weakNet"}. */
    @JvmStatic
    fun weakNetworkResult(isWeak: Boolean): JSONObject = JSONObject().put("weakNet", isWeak)

    /** True when a network is connected. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = getNetworkType(context) != "none"

    /** True when the connected network is Wi-Fi. */
    @JvmStatic
    fun isWifi(context: Context): Boolean = getNetworkType(context) == "wifi"

    /** True when Wi-Fi is the connected network. */
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean = isWifi(context)

    /** True when the device has a cellular network. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isCellularAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.allNetworks.any { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true }
    }

    /** Asks the system for the cellular network; [onResult] gets it, or null when none comes. */
    @JvmStatic
    fun requestCellularNetwork(context: Context, onResult: (Network?) -> Unit) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return onResult(null)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        try {
            manager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
                // Released once handed on: a network found again later would re-run the caller.
                override fun onAvailable(network: Network) {
                    onResult(network)
                    manager.unregisterNetworkCallback(this)
                }
                override fun onUnavailable() = onResult(null)
            }, 10_000)
        } catch (e: SecurityException) {
            onResult(null)
        }
    }
}
