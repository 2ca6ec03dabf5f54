package com.syvonix.lib.applet.media.video.cast.bean

/** The video sent to a device: its path or URL and its title. */
data class CastVideo(val path: String, val name: String)
