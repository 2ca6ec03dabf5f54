package com.syvonix.lib.applet.network.download

import com.syvonix.lib.applet.request.KeyedRequest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs the tasks of one request key one after another, in the order they come; tasks of different
 * keys run side by side.
 */
object KeyedRequestQueue {
    private val queues = HashMap<String, ExecutorService>()

    fun enqueue(request: KeyedRequest<*>, task: () -> Unit) {
        synchronized(queues) {
            queues.getOrPut(request.key) { Executors.newSingleThreadExecutor() }
        }.execute(task)
    }
}
