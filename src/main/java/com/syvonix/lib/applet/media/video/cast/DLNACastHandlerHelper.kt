package com.syvonix.lib.applet.media.video.cast

/** Holds the one cast handler the popup talks to. */
object DLNACastHandlerHelper {
    val dlnaCastHandler = DLNACastHandler()
}
