package com.syvonix.lib.applet.debugger.devtools

/** Inspector protocol methods the remote debugger looks for. */
object MethodNames {
    const val runtimeEnabled = "Runtime.enable"
}
