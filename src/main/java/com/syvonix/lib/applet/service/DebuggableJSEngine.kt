package com.syvonix.lib.applet.service

import android.os.Handler

/** A JS engine the remote debugger can drive: the handler that takes the debug server's runtime messages. */
interface DebuggableJSEngine {
    fun getDebugTarget(): Handler
}
