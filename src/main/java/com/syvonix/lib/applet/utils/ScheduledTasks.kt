package com.syvonix.lib.applet.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * A task run again and again on its own thread: after [initialDelay] ms, then every [period] ms;
 * each run is told how many runs came before and the executor, which it may shut down.
 */
object ScheduledTasks {
    @JvmStatic
    fun schedule(task: (Long, ScheduledExecutorService) -> Unit, initialDelay: Long, period: Long): ScheduledExecutorService {
        val executor = Executors.newSingleThreadScheduledExecutor()
        var times = 0L
        executor.scheduleAtFixedRate({
            try {
                task(times++, executor)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, initialDelay, period, TimeUnit.MILLISECONDS)
        return executor
    }
}
