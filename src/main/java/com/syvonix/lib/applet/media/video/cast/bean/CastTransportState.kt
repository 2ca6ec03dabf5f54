package com.syvonix.lib.applet.media.video.cast.bean

/** The device's playback state. */
enum class CastTransportState { STOPPED, PLAYING, PAUSED_PLAYBACK, TRANSITIONING, NO_MEDIA_PRESENT }
