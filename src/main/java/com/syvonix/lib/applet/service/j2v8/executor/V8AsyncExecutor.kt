/*
 * Gives V8 its own looper thread. After start() launches the thread, onLooperPrepared loads the
 * native library, creates the runtime on that thread and passes it to onV8Created. post() and
 * shutdown() go through a Handler bound to the same looper, so queued work and the final release
 * run on the thread that owns the runtime.
 */
package com.syvonix.lib.applet.service.j2v8.executor

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AbiUtils
import com.syvonix.lib.applet.utils.ActivityUtils

/**
 * v8线程在这个类中初始化。并且拿到V8实例
 */
abstract class V8AsyncExecutor(private val context: Context) :
    HandlerThread("V8-Async"), V8Executor {

    /**
     * Created lazily on first use. Before start() the looper is null, so post or shutdown must not
     * come first.
     */
    private val handler by lazy {
        Handler(looper)
    }
    private lateinit var v8: V8

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    override fun onLooperPrepared() {
        super.onLooperPrepared()
        try {
            System.load(ActivityUtils.getJ2v8SoPath(context.applicationContext, AbiUtils.getAbi()))
        } catch (e: Throwable) {
            FLog.e("J2V8AndroidExecutor", "load j2v8 so failed", e)
        }
        v8 = V8.createV8Runtime(null,
            ActivityUtils.getJ2v8SoPath(context.applicationContext, AbiUtils.getAbi()))
        onV8Created(v8)
    }

    /**
     * Pending work is dropped first. The queued release still runs, because quitSafely lets
     * messages that are already due finish before the looper stops.
     */
    override fun shutdown() {
        handler.removeCallbacksAndMessages(null)
        handler.post(object : Runnable {
            override fun run() {
                v8.release(false)
            }
        })
        quitSafely()
    }

    override fun post(runnable: Runnable) {
        handler.post(runnable)
    }
}
