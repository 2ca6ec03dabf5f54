/*
 * Tests ResourceCloser.close and SerialInvoker. close must pick a closing route by the object's
 * kind: AutoCloseable, a plain object with a public close() method, or an ExecutorService. It must
 * rethrow a close failure as the same object and refuse an object with no way to close.
 * SerialInvoker must run its fully-drawn action once its active count is zero, then its pending
 * listeners, and only once.
 */
package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import org.junit.Test;

public class ResourceCloserTest {

    @Test
    public void eachKindOfResourceIsClosedItsOwnWay() {
        List<String> closed = new ArrayList<>();
        // A lambda needs a functional target type, so the cast is what lets it compile as an
        // AutoCloseable.
        ResourceCloser.close((AutoCloseable) () -> closed.add("auto"));
        ResourceCloser.close(new Object() {
            public void close() {
                closed.add("reflective");
            }
        });
        assertEquals(List.of("auto", "reflective"), closed);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> closed.add("task"));
        ResourceCloser.close(executor);
        // The executor counts as terminated only after shutdown and after its queued task has
        // finished, so close must have waited for the task.
        assertTrue(executor.isTerminated());
        assertEquals("task", closed.get(2));
    }

    @Test
    public void failuresComeOutUnchanged() {
        IOException failure = new IOException("disk");
        assertSame(failure, assertThrows(IOException.class,
                () -> ResourceCloser.close((AutoCloseable) () -> { throw failure; })));
        assertThrows(IllegalArgumentException.class, () -> ResourceCloser.close(new Object()));
    }

    @Test
    public void fullyDrawnRunsOnceWhenIdleThenItsListeners() {
        List<String> calls = new ArrayList<>();
        SerialInvoker invoker = new SerialInvoker(Runnable::run, () -> calls.add("drawn") ? Unit.INSTANCE : null);
        // The listener is queued before the action has run, so it should be called right after the
        // action.
        invoker.pending.add(() -> calls.add("listener") ? Unit.INSTANCE : null);

        // With an active count of 1 the invoker is busy, so this runIfIdle call must do nothing.
        invoker.activeCount = 1;
        SerialInvoker.runIfIdle(invoker);
        assertEquals(List.of(), calls);
        invoker.activeCount = 0;
        SerialInvoker.runIfIdle(invoker);
        // A second idle pass must not run the action or the listener again.
        SerialInvoker.runIfIdle(invoker);
        assertEquals(List.of("drawn", "listener"), calls);
        assertTrue(invoker.isFinished());
    }
}
