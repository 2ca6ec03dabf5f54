package com.syvonix.lib.applet.media.video.cast

import com.syvonix.lib.applet.media.video.cast.bean.CastPositionInfo
import com.syvonix.lib.applet.media.video.cast.bean.CastTransportState

/** Hears the device's state and position, asked for once per timer tick. */
interface DLNALoopGetInfoListener {
    fun onGetCastTransportState(state: CastTransportState)
    fun onGetCastPositionInfo(info: CastPositionInfo)
}
