package dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Closes an ExecutorService on platforms whose ExecutorService has no close(): shuts it down and
 * waits for its tasks to end. An interrupt while waiting shuts it down now, and the thread's
 * interrupt is set again once it has ended.
 */
public final class ExecutorCloser {

    public static void close(ExecutorService executor) {
        if (executor.isTerminated()) {
            return;
        }
        boolean interrupted = false;
        executor.shutdown();
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
