package com.syvonix.lib.applet.utils

/** The kind of media saved to the device's gallery. */
enum class MediaType {
    IMAGE
}
