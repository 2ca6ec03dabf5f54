package com.syvonix.lib.applet.main

/** The letterbox mode (e_2) of the SDK's screens other than the applet's: "landscape", "auto" or else; nothing sets another. */
object f_2 {
    var j: String = "auto"
}
