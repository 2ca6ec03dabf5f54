/*
 * Checks that when starting a coroutine fails with a DispatchException, the completion is resumed
 * with the wrapped cause rather than the wrapper, and the same cause is thrown back to the caller.
 */
package app.coroutines;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.DispatchException;
import kotlinx.coroutines.Dispatchers;

import org.junit.Test;

public class CoroutineStartKtTest {

    @Test
    public void aFailedStartReachesTheCompletionUnwrappedAndIsRethrown() {
        AtomicReference<Object> result = new AtomicReference<>();
        // This completion only records what it is resumed with, so the test can inspect the result
        // after the call has thrown.
        Continuation<Object> completion = new Continuation<Object>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object value) { result.set(value); }
        };
        IllegalStateException cause = new IllegalStateException("no thread");
        // The cause is wrapped together with the Unconfined dispatcher and an empty context.
        DispatchException failure = new DispatchException(cause, Dispatchers.getUnconfined(), EmptyCoroutineContext.INSTANCE);

        assertSame(cause, assertThrows(IllegalStateException.class,
                () -> CoroutineStartKt.resumeWithException(completion, failure)));
        // From Java, a failed kotlin.Result appears as a Result.Failure instance whose exception
        // field holds the throwable.
        assertSame(cause, ((Result.Failure) result.get()).exception);
    }
}
