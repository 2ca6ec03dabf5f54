package com.syvonix.lib.applet.media.video.cast.ui

import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper
import com.syvonix.lib.applet.utils.CountdownTimer

/** At each timer tick, asks the device for its state and position for the controller. */
class CastInfoPoller internal constructor(internal val controller: CastPopupUIController) :
    CountdownTimer.RepeatListener {
    override fun onRepeat() {
        DLNACastHandlerHelper.dlnaCastHandler.loopGetInfo(CastInfoForwarder(this))
    }
}
