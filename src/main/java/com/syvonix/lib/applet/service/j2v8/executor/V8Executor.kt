package com.syvonix.lib.applet.service.j2v8.executor

import com.eclipsesource.v8.V8

/** The thread a J2V8 runtime lives on: started, work is posted to it, and it is told of its runtime. */
interface V8Executor {
    fun start()

    fun post(runnable: Runnable)

    fun shutdown()

    fun onV8Created(v8: V8)
}
