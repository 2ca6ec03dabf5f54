package com.syvonix.lib.applet.service.j2v8

import android.content.Context
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Whether the service layer may run on J2V8: the applet must allow it and J2V8's native library
 * must load in this process. Where it does not (no such library for this device or JVM) the
 * service layer takes its WebView engine.
 */
object J2V8Checker {

    private val nativeLoaded: Boolean by lazy {
        try {
            System.loadLibrary("j2v8")
            true
        } catch (e: Throwable) {
            FLog.d("J2V8Checker", "j2v8 not loaded: ${e.message}")
            false
        }
    }

    @JvmStatic
    fun isSupported(context: Context?, enabled: Boolean): Boolean = enabled && nativeLoaded
}
