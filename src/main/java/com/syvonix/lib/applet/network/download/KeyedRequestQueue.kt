package com.syvonix.lib.applet.network.download

import com.syvonix.lib.applet.request.KeyedRequest
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs the tasks of one request key one after another, in the order they come; tasks of different
 * keys run side by side. A key's thread ends after a minute with nothing to run.
 */
object KeyedRequestQueue {
    private val queues = HashMap<String, ExecutorService>()

    fun enqueue(request: KeyedRequest<*>, task: () -> Unit) {
        synchronized(queues) {
            queues.getOrPut(request.key) {
                ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
            }
        }.execute(task)
    }
}
