/*
 * Runs callback at most once, when activeCount is zero and it has not finished. After it runs,
 * finish marks the invoker finished and runs then clears the pending functions. All state is
 * guarded by lock. runnable is the task meant for the executor, and each run clears scheduled.
 */
package dispatch;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * 串行调用器
 */
public final class SerialInvoker {

    public final Function0 callback;

    public final Executor executor;
    public boolean finished;
    public boolean scheduled;

    public final List<Function0> pending = new ArrayList<>();

    public final Object lock = new Object();
    public int activeCount;

    public final Runnable runnable = new Runnable() {
        @Override
        public final void run() {
            SerialInvoker.runIfIdle(SerialInvoker.this);
        }
    };

    public SerialInvoker(Executor executor, Function0 callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public static void runIfIdle(SerialInvoker invoker) {
        synchronized (invoker.lock) {
            invoker.scheduled = false;
            // With activeCount 1 nothing runs, but scheduled is still cleared, so the invoker can
            // be scheduled again.
            if (invoker.activeCount == 0 && !invoker.finished) {
                invoker.callback.invoke();
                invoker.finish();
            }
        }
    }

    public final void finish() {
        synchronized (this.lock) {
            this.finished = true;
            // Pending functions run in insertion order while the lock is held; a second finish
            // finds the list already empty.
            for (Function0 function : this.pending) {
                function.invoke();
            }
            this.pending.clear();
        }
    }

    public final boolean isFinished() {
        boolean finished;
        synchronized (this.lock) {
            finished = this.finished;
        }
        return finished;
    }
}
