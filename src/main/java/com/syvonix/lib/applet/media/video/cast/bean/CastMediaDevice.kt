package com.syvonix.lib.applet.media.video.cast.bean

/** A device found on the network: its id, shown name and UPnP device type. */
data class CastMediaDevice(val id: String, val name: String, val deviceType: String)
