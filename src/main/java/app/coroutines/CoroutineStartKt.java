/*
 * Starts coroutines by intercepting a continuation and resuming it with Unit through the
 * cancellable dispatched resume. Any throwable raised while starting is routed to
 * resumeWithException, which reports the failure to the completion continuation and then rethrows
 * it.
 */
package app.coroutines;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.DispatchException;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStartKt {
    public static final void startCoroutine(Continuation continuation, Continuation completion) {
        try {
            // Interception wraps the continuation so that the resume below goes through its
            // context's dispatcher.
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }
    }

    public static final void startCoroutineWithValue(Function2 function, Object receiver, Continuation completion) {
        try {
            // The function first becomes a coroutine with receiver bound and completion as its
            // final continuation, then it is intercepted and resumed as in startCoroutine.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(function, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }
    }

    /**
     * A DispatchException is unwrapped to its cause before completion sees it. The same throwable is then
     * rethrown unchecked.
     */
    public static final void resumeWithException(Continuation completion, Throwable exception) {
        try {
            Throwable cause = exception;
            if (exception instanceof DispatchException) {
                cause = ((DispatchException) exception).getCause();
            }
            // Completion receives the failure before the rethrow, so the error reaches both it and
            // the caller.
            completion.resumeWith(ResultKt.createFailure(cause));
            throw cause;
        } catch (Throwable thrown) {
            // This also traps the deliberate throw above and anything resumeWith throws, passing
            // it on unchanged without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and checked exceptions escape.
        // The RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
