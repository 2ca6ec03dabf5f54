/*
 * Runs ScheduledTasks, once or at a fixed rate, on a single shared java.util.Timer thread. Each
 * task is also kept in a map keyed by taskId so that cancelTask can find it.
 */
package com.syvonix.lib.applet.service.j2v8.timer

import android.util.SparseArray
import java.util.Timer

class TimerScheduler {

    private val timer by lazy {
        Timer()
    }

    private val timerTasks by lazy {
        SparseArray<ScheduledTask>()
    }

    /**
     *  重复执行，调用间隔、定时执行、定时执行间隔
     */
    fun scheduleRepeating(task: ScheduledTask) {
        // A reused taskId replaces the map entry, but the older task stays scheduled on the timer.
        timerTasks.put(task.taskId, task)
        try {
            // With a fixed rate, late runs are caught up. Scheduling exceptions are only printed.
            timer.scheduleAtFixedRate(task, task.delayMillis, task.periodMillis)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun scheduleOnce(task: ScheduledTask) {
        timerTasks.put(task.taskId, task)
        try {
            timer.schedule(task, task.delayMillis)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun cancelTask(taskId: Int) {
        val timerTask = timerTasks.get(taskId)
        timerTask?.cancel()
        timerTasks.remove(taskId)
    }

    /**
     * The lazy Timer stays cancelled after this, so any later schedule call throws
     * IllegalStateException, which is only printed.
     */
    fun cancelAll() {
        timer.cancel()
        timerTasks.clear()
    }
}
