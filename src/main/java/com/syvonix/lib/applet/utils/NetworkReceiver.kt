package com.syvonix.lib.applet.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.modules.common.NetworkUtils

/**
 * Hears the system's connectivity changes and tells its listener whether the device is connected
 * and on which network type ("wifi", "4g", ..., "none").
 */
class NetworkReceiver(private val context: Context) : BroadcastReceiver() {

    private var listener: ((Boolean, String) -> Unit)? = null

    fun setListener(listener: (isConnected: Boolean, networkType: String) -> Unit) {
        this.listener = listener
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val type = NetworkUtils.getNetworkType(this.context)
        listener?.invoke(NetworkUtils.isNetworkAvailable(this.context), type)
    }
}
