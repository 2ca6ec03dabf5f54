package com.syvonix.lib.applet.media.video.cast.bean

/** Where the device's playback is: position and duration, in milliseconds. */
data class CastPositionInfo(val position: Long, val duration: Long)
