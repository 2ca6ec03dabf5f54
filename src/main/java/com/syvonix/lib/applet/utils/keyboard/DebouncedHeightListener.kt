/*
 * Debounces keyboard height reports from a KeyboardHeightProvider and turns them into shown or
 * hidden callbacks on the main thread. Each new height restarts a 50 ms timer, and only the last
 * height in a burst is delivered. attach and detach register and unregister this listener with a
 * provider.
 */
package com.syvonix.lib.applet.utils.keyboard

import com.syvonix.lib.applet.page.KeyboardHeightListener
import com.syvonix.lib.applet.utils.MainThreadHandler

open class DebouncedHeightListener : KeyboardHeightListener {

    private var provider: KeyboardHeightProvider? = null
    private var pending = false
    private var pendingHeight = 0

    override fun scheduleHeightChange(height: Int, orientation: Int, isKeyboardShown: Boolean) {
        // A height equal to the last scheduled one is dropped, and since pendingHeight starts at
        // 0, an initial report of 0 is dropped too. For example, 800 then 820 within 50 ms cancels
        // the first post and delivers only 820.
        if (pendingHeight == height) {
            return
        }
        if (pending) {
            MainThreadHandler.getHandler().removeCallbacks(debounceRunnable)
        }
        MainThreadHandler.getHandler().postDelayed(debounceRunnable, 50L)
        pending = true
        pendingHeight = height
    }

    private val debounceRunnable = Runnable {
        // A positive height means shown and zero means hidden; a negative height triggers neither
        // callback.
        if (pendingHeight > 0) {
            onKeyboardShown(pendingHeight)
        } else if (pendingHeight == 0) {
            onKeyboardHidden(pendingHeight)
        }
        pending = false
    }

    open fun onKeyboardShown(height: Int) {
        throw NullPointerException()
    }

    open fun onKeyboardHidden(height: Int) {
        throw NullPointerException()
    }

    fun detach() {
        provider?.removeListener(this)
        provider = null
    }

    fun attach(provider: KeyboardHeightProvider) {
        this.provider = provider
        provider.addListener(this)
    }
}
