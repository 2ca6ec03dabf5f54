/*
 * Holds an IPC call's name, data and callback, and sends them through whichever ApiMessage it is
 * invoked with; invoke and dispatch do the same thing.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.ipc.ApiMessage
import com.syvonix.lib.applet.ipc.IpcCallback

internal class HostIpcDispatcher(
    private val name: String,
    private val data: String,
    private val callback: IpcCallback
) : (ApiMessage) -> Unit {

    override fun invoke(message: ApiMessage) {
        dispatch(message)
    }

    fun dispatch(message: ApiMessage) {
        message.send(name, data, callback)
    }
}
