package com.syvonix.lib.applet.listeners

/** The web core's state: whether it is installing, and the listeners of its state events. */
object TbsCore {

    @JvmField
    var installing = false

    val listenerHolder = ListenerHolder()

    class ListenerHolder {
        val listeners = ListenerListFactory()
    }

    /** Each callback does nothing unless a listener overrides it. */
    interface StateListener {
        fun onReset() {}
        fun onLoadStart() {}
        fun onViewInitFinished(success: Boolean) {}
        fun onDownloadProgress(progress: Int) {}
        fun onInstallResult(success: Boolean) {}
        fun onHeightChanged(height: Int) {}
        fun onClose() {}
        fun onVisibilityChanged(visible: Boolean) {}
    }
}
