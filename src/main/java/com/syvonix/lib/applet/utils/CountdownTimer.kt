/*
 * Repeats a listener on the main thread. start posts one runnable that posts itself again after
 * each run, and keeps it in tick so stop can remove it; start stops any earlier run first.
 */
package com.syvonix.lib.applet.utils

/** Calls a listener every interval ms on the main thread, count times (-1: until stopped). */
class CountdownTimer {
    interface RepeatListener {
        fun onRepeat()
    }

    private var tick: Runnable? = null

    fun start(interval: Long, count: Int, listener: RepeatListener) {
        stop()
        var left = count
        tick = object : Runnable {
            override fun run() {
                listener.onRepeat()
                // A count of 3 runs the listener three times (left goes 2, 1, 0). A negative count
                // skips the decrement and repeats until stop.
                if (count < 0 || --left > 0) MainThreadHandler.getHandler().postDelayed(this, interval)
            }
        }.also { MainThreadHandler.getHandler().postDelayed(it, interval) }
    }

    fun stop() {
        tick?.let { MainThreadHandler.getHandler().removeCallbacks(it) }
        tick = null
    }
}
