/*
 * Sends each state event to every listener in TbsCore.listenerHolder. It copies the list under the
 * holder's lock and calls the listeners after releasing it. Reset and view-init-finished also
 * empty the list and clear TbsCore.installing, which ends the current round of listeners.
 */
package com.syvonix.lib.applet.listeners

class ListenerDispatcher : TbsCore.StateListener {

    override fun onReset() {
        synchronized(TbsCore.listenerHolder) {
            // The snapshot, the clear and the flag reset happen in one locked step. A listener
            // added concurrently is therefore either notified now or kept for the next round,
            // never cleared without a call.
            val list = TbsCore.listenerHolder.listeners.toList()
            TbsCore.listenerHolder.listeners.clear()
            TbsCore.installing = false
            list
        }.forEach {
            it.onReset()
        }
    }

    override fun onLoadStart() {
        synchronized(TbsCore.listenerHolder) {
            TbsCore.listenerHolder.listeners.toList()
        }.forEach {
            it.onLoadStart()
        }
    }

    override fun onViewInitFinished(success: Boolean) {
        synchronized(TbsCore.listenerHolder) {
            val list = TbsCore.listenerHolder.listeners.toList()
            TbsCore.listenerHolder.listeners.clear()
            TbsCore.installing = false
            list
        }.forEach {
            it.onViewInitFinished(success)
        }
    }

    override fun onDownloadProgress(progress: Int) {
        synchronized(TbsCore.listenerHolder) {
            TbsCore.listenerHolder.listeners.toList()
        }.forEach {
            it.onDownloadProgress(progress)
        }
    }

    override fun onInstallResult(success: Boolean) {
        synchronized(TbsCore.listenerHolder) {
            TbsCore.listenerHolder.listeners.toList()
        }.forEach {
            it.onInstallResult(success)
        }
    }
}
