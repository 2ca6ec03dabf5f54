/*
 * Timer task that carries a numeric id, a repeat count, a delay and a period, and on each run
 * hands itself to a callback. The scheduling values are only stored and exposed here, for whoever
 * schedules the task to read.
 */
package com.syvonix.lib.applet.service.j2v8.timer;

import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ScheduledTask extends TimerTask {

    private final int taskId;
    private final int repeatCount;
    private final long delayMillis;
    private final long periodMillis;
    private final Function1<ScheduledTask, Unit> callback;

    public ScheduledTask(int taskId,
                         int repeatCount,
                         long delayMillis,
                         long periodMillis,
                         Function1<ScheduledTask, Unit> callback) {
        this.taskId = taskId;
        this.repeatCount = repeatCount;
        this.delayMillis = delayMillis;
        this.periodMillis = periodMillis;
        this.callback = callback;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public int getTaskId() {
        return taskId;
    }

    public long getPeriodMillis() {
        return periodMillis;
    }

    @Override
    public void run() {
        // Passing the task itself lets the callback read its id and timing or call cancel() on it.
        callback.invoke(this);
    }
}
