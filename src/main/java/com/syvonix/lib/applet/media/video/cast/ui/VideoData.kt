package com.syvonix.lib.applet.media.video.cast.ui

/** The player's video offered for casting: source, title and current position (ms). */
data class VideoData(val src: String, val name: String?, val position: Long?)
