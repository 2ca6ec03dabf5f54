package com.syvonix.lib.applet.model

import android.view.View

/**
 * A WebRTC video as the host app's WebRTC plug-in answers an insert/update of it: the page's
 * parameters and the view the plug-in renders the video into.
 */
class WebRTCVideo(val params: Params, val surfaceView: View) {

    class Params(val position: Position? = null)

    /** Size and place in the page, in dp. */
    class Position(val width: Double, val height: Double, val left: Double, val top: Double)
}
