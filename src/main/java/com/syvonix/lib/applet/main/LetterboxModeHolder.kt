package com.syvonix.lib.applet.main

/** The letterbox mode (LetterboxAdapter) of the SDK's screens other than the applet's: "landscape", "auto" or else; nothing sets another. */
object LetterboxModeHolder {
    var mode: String = "auto"
}
