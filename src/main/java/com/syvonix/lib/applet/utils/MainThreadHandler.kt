package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/**
 * The SDK's handler of the main thread.
 */
object MainThreadHandler {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun getHandler(): Handler = mainHandler

    @JvmStatic
    fun getInstance(): Handler = mainHandler

    /** Posts block to the main thread. */
    @JvmStatic
    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** Runs block now when on the main thread, else posts it there. */
    @JvmStatic
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
