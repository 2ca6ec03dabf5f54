package com.syvonix.lib.applet.devtools.message

/** The debug server's runtime commands that DevToolsManager hands to its agent. */
object CodecConfig {
    fun startMethod() = "Runtime.runIfWaitingForDebugger"
    fun pauseMethod() = "Debugger.pause"
    fun updateMethod() = "Debugger.setBreakpointsActive"
    fun configureMethod() = "Debugger.setPauseOnExceptions"
}
