package com.syvonix.lib.applet.api.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class LocalIpAddressApi(context: Context) : BaseApi(context) {

    companion object {
        private const val TAG = "NetworkModule"
    }

    override fun apis(): Array<String> {
        return arrayOf("getLocalIPAddress")
    }

    /**
     * Any other event name is ignored and the callback is never called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getLocalIPAddress" -> sendLocalIpAddress(event, callback)
        }
    }

    @Suppress("DEPRECATION")
    private fun sendLocalIpAddress(event: String, callback: ICallback) {
        var ipAddress: String
        var netMask: String

        val beginTime = System.currentTimeMillis()
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val ipInt = wifiInfo.ipAddress

            // The int holds the first octet in its lowest byte, so bytes are read low to high:
            // 0x0101A8C0 gives 192.168.1.1.
            ipAddress =
                String.format("%d.%d.%d.%d", ipInt and 0xFF, ipInt shr 8 and 0xFF, ipInt shr 16 and 0xFF, ipInt shr 24 and 0xFF)

            netMask = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // The DHCP netmask int uses the same low-byte-first order as the address.
                val maskInt = wifiManager.dhcpInfo.netmask
                String.format(
                    "%d.%d.%d.%d",
                    maskInt and 0xFF,
                    maskInt shr 8 and 0xFF,
                    maskInt shr 16 and 0xFF,
                    maskInt shr 24 and 0xFF
                )
            } else {
                val cm =
                    context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Missing link properties fall back to 255.255.255.255. If several link addresses
                // match the Wi-Fi address string, the last match sets the mask.
                cm.getLinkProperties(cm.activeNetwork)?.linkAddresses?.let {
                    var tempMask = "255.255.255.255"
                    for (addr in it) {
                        if (addr.address.hostAddress == ipAddress) {
                            tempMask = prefixLengthToNetmask(addr.prefixLength)
                        }
                    }
                    tempMask
                } ?: "255.255.255.255"
            }
        } catch (e: Exception) {
            FLog.e(TAG, "get local ip address failure", e)
            ipAddress = "0.0.0.0"
            netMask = "255.255.255.255"
        }

        val endTime = System.currentTimeMillis()
        val res = apiOk(event).apply {
            put("localip", ipAddress)
            put("netmask", netMask)
        }
        // A success result is sent even when the exception branch supplied the placeholder values.
        callback.onSuccess(res)
    }

    private fun prefixLengthToNetmask(prefixLength: Int): String {
        var sh = 0
        val netmask = IntArray(4)
        sh = -1 shl 32 - prefixLength
        for (i in 0..3) {
            netmask[3 - i] = sh and 0xff
            sh = sh shr 8
        }
        return "${netmask[0]}.${netmask[1]}.${netmask[2]}.${netmask[3]}"
    }

}
