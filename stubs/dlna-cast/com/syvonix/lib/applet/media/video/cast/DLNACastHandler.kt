// Stand-in for the DLNA cast engine (UPnP device discovery and control), which no registry serves.
package com.syvonix.lib.applet.media.video.cast

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener

/**
 * Stand-in for the DLNA cast engine (UPnP device discovery and control), which no registry
 * serves. A search finds no devices; addDevice plays a device answering on the network. Nothing
 * is sent to any device: cast and seekTo are kept, for who asks.
 */
class DLNACastHandler {
    private var deviceListener: OnCastMediaDeviceRegistryListener? = null
    var castVideo: CastVideo? = null
        private set
    var seekPosition: Long? = null
        private set

    fun init(context: Context) {}

    fun registerDeviceListener(listener: OnCastMediaDeviceRegistryListener) {
        deviceListener = listener
    }

    fun registerActionCallbacks(
        cast: DLNACastEventListener, pause: DLNAPauseEventListener, play: DLNAPlayEventListener,
        seekTo: DLNASeekToEventListener, stop: DLNAStopEventListener
    ) {}

    fun bindCastService(context: Context) {}

    fun unbindCastService(context: Context) {}

    fun release() {
        deviceListener = null
    }

    fun searchDevice() {}

    fun addDevice(device: CastMediaDevice) {
        deviceListener?.onDeviceAdded(device)
    }

    fun cast(device: CastMediaDevice, video: CastVideo) {
        castVideo = video
    }

    fun seekTo(position: Long) {
        seekPosition = position
    }

    fun loopGetInfo(listener: DLNALoopGetInfoListener) {}
}
